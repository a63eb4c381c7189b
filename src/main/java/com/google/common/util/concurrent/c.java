/*
 * Provides the direct executor and, in b, builds an ExecutionRequest from a hub and an event, runs
 * it through that executor, and returns it whether or not execution threw.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Executor;
import java.util.logging.Level;

import unnamed.ExecutionHub;
import unnamed.ExecutionRequest;
import unnamed.ListenerEvent;

public abstract class c {
    public static Executor a() {
        return DirectExecutor.INSTANCE;
    }

    public static ExecutionRequest b(ExecutionHub executionHub, ListenerEvent listenerEvent) {
        Executor executor = DirectExecutor.INSTANCE;
        ExecutionRequest executionRequest = new ExecutionRequest();
        executionRequest.list = executionHub;
        executionRequest.event = listenerEvent;
        // getClass only forces a NullPointerException when the hub is null, after the hub has
        // already been stored.
        executionHub.getClass();
        try {
            executor.execute(executionRequest);
        } catch (RuntimeException e) {
            ExecutionHub.LOGGER.log(Level.SEVERE, "RuntimeException while executing runnable " + executionRequest + " with executor " + executor, (Throwable) e);
        }
        return executionRequest;
    }
}
