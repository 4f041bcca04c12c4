package com.stanley.pushlibrary;

import com.stanley.pushlibrary.module.ERequestPushType;

/**
 * Stand-in (stubs/) for the push SDK's request callback: the outside SDK can't be had here.
 */
public interface IRequestPushCallback<T> {

    void willRequest(ERequestPushType type);

    void successRequest(ERequestPushType type, String strParam, T object);

    void failedRequest(ERequestPushType type, int iFailedResId);
}
