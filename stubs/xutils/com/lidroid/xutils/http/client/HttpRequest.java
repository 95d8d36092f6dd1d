// Stand-in for xUtils 2's HttpRequest: only its HttpMethod enum is used by the app.
package com.lidroid.xutils.http.client;

public class HttpRequest {
    private HttpRequest() {}

    public enum HttpMethod { GET, POST, PUT, DELETE }
}
