/*
 * Callbacks through which a background HTTP task reports its start and its outcome.
 */
package com.torvabex.http;

import android.os.AsyncTask;

public interface AsyncTaskDelegate<T> {

    void willStart(AsyncTask<?, ?, ?> task);

    void onSuccess(AsyncTask<?, ?, ?> task, T result);

    void onFailed(AsyncTask<?, ?, ?> task, Throwable error, int failedResId);

    void onTokenOutOfDate();
}
