/*
 * Stand-in for the Simple Facebook sign-in library: outcome of publishing a post.
 */
package com.sromku.simple.fb.listeners;

public interface OnPublishListener {

    void onComplete(String postId);

    void onException(Throwable throwable);

    void onFail(String reason);
}
