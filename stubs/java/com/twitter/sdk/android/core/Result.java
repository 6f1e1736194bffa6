/*
 * Stand-in for the Twitter sign-in library: the value a successful call returns.
 */
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
