/*
 * Two callbacks that pass an untyped Object result, which receivers must cast.
 */
package com.solvanix.zenfie.listener;

/**
 * Receives the result of a network, database or cache request. The exception may be null.
 */
public interface ResponseListener {

    void onResponseSucceed(Object response);

    void onResponseFailure(Exception exception);
}
