/*
 * Marker subtype of ResponseListener that declares no members of its own.
 */
package com.solvanix.zenfie.client;

import com.solvanix.zenfie.listener.ResponseListener;

public interface FindIPAddressListener extends ResponseListener {
}
