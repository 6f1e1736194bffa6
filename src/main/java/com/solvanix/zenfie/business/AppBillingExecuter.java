/*
 * Shared static state for the billing commands. A command sets runnig while it works. When it
 * ends, executeNextCommand clears the flag and runs the next queued command.
 */
package com.solvanix.zenfie.business;

import com.solvanix.zenfie.listener.Command;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queue of billing commands. One command runs at a time: a command sets runnig while it works
 * and clears it when it ends, then the next queued command can be executed.
 */
public class AppBillingExecuter {

    /**
     * Unbounded FIFO queue: commands run in the order they were added.
     */
    public static BlockingQueue<Command> tasksQueue = new LinkedBlockingQueue<>();

    /**
     * volatile, so a change made on one thread is seen by readers on other threads.
     */
    public static volatile boolean runnig = false;

    /**
     * Called when the running command has ended: clears runnig, then takes the next queued
     * command, if any, and executes it.
     */
    public static synchronized void executeNextCommand() {
        runnig = false;
        // poll returns null on an empty queue and does not block, so the chain simply stops.
        Command command = tasksQueue.poll();
        if (command != null) {
            command.execute();
        }
    }
}
