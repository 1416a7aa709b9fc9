package com.melvivik.android.etext.network;

/**
 * The body of an HTTP response read by {@link ConnectionManager}.
 */
public class NetworkResponse {

    private final String content;

    public NetworkResponse(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
