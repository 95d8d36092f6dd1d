// Stand-in for xUtils 2's ResponseInfo: the decoded response body handed to RequestCallBack.onSuccess.
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) { this.result = result; }
}
