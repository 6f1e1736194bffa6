/*
 * A single callback that passes the whole Content object chosen in a content details list.
 */
package com.solvanix.zenfie.listener;

import com.solvanix.zenfie.model.Content;

/**
 * Told which content entry was selected in a content details list.
 */
public interface ContentDetailsResponseListener {

    void onContentSelected(Content content);
}
