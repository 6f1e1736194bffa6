package com.solvanix.zenfie.listener;

/**
 * A ResponseListener for requests whose result is synced into the local database.
 */
public interface SQLResponseListener extends ResponseListener {
}
