package com.torvabex.http;

/**
 * What a task needs of the access server beyond its address: whether it is reached over https.
 */
public class ServerData {

    private final boolean _isHttps;

    public ServerData(boolean isHttps) {
        _isHttps = isHttps;
    }

    public boolean isHttps() {
        return _isHttps;
    }
}
