/*
 * The one-method unit that AppBillingExecuter queues and runs one at a time.
 */
package com.solvanix.zenfie.listener;

/**
 * A queued unit of work, run by the billing queue.
 */
public interface Command {

    void execute();
}
