/*
 * Sends the unlock request on a background thread and turns the HTTP status into one delegate
 * callback on the main thread. doInBackground builds the URL from the server data's scheme and the
 * first two arguments, and posts the URL-encoded form. It stores the response text in the static
 * errorString and returns the status. An IOException is kept in _error and reported as -1.
 * onPostExecute then picks success, token expiry, server-written error or unknown failure, in that
 * order.
 */
package com.torvabex.http.task;

import android.content.Context;
import android.os.AsyncTask;

import com.torvabex.http.AsyncTaskDelegate;
import com.torvabex.http.ServerData;
import com.torvabex.mobilecredential.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the access server to unlock a door. Arguments: server, port, credential, device id, door id.
 * The request is a form POST to /unlock; the server answers 200 when the door opens, 401 when the
 * credential is out of date, and otherwise its error text.
 */
public class TaskUnlockDoor extends AsyncTask<String, Void, Integer> {

    /**
     * The error text of the server's last refusal.
     */
    public static String errorString = null;

    private final AsyncTaskDelegate<Void> _delegate;
    private final ServerData _serverData;
    private IOException _error = null;

    public TaskUnlockDoor(AsyncTaskDelegate<Void> delegate, ServerData serverData, Context context) {
        _delegate = delegate;
        _serverData = serverData;
    }

    @Override
    protected void onPreExecute() {
        _delegate.willStart(this);
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            URL url = new URL((_serverData.isHttps() ? "https" : "http") + "://" + params[0] + ":" + params[1] + "/unlock");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            String form = "credential=" + URLEncoder.encode(params[2], "UTF-8")
                    + "&device=" + URLEncoder.encode(params[3], "UTF-8")
                    + "&door=" + URLEncoder.encode(params[4], "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Below 400 the body comes from getInputStream, and from 400 up from getErrorStream,
            // which may return null, hence the empty-string fallback.
            InputStream in = (code < HttpURLConnection.HTTP_BAD_REQUEST) ? connection.getInputStream() : connection.getErrorStream();
            errorString = (in == null) ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return code;
        } catch (IOException e) {
            _error = e;
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer code) {
        if (code == HttpURLConnection.HTTP_OK) {
            _delegate.onSuccess(this, null);
        } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            _delegate.onTokenOutOfDate();
        } else if (code >= HttpURLConnection.HTTP_BAD_REQUEST && !errorString.isEmpty()) {
            // Reached for codes of 400 and above other than 401, when the server sent text. No
            // throwable is passed, only the resource id for server-defined text.
            _delegate.onFailed(this, null, R.string.http_error_user_define);
        } else {
            // Covers -1 from an IOException, non-200 codes below 400, and error codes with an
            // empty body. _error is null in every case but the first.
            _delegate.onFailed(this, _error, R.string.http_error_unknown);
        }
    }
}
