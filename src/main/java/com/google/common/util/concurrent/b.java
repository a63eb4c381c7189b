/*
 * Closes a Closeable through an executor, and falls back to closing it on the calling thread when
 * the executor refuses the task; a null closeable is ignored.
 */
package com.google.common.util.concurrent;

import java.io.Closeable;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.OverlayUpdateRunnable;

public abstract class b {
    public static final Logger a = Logger.getLogger(b.class.getName());

    public static void a(Closeable closeable, Executor executor) {
        if (closeable == null) {
            return;
        }
        try {
            executor.execute(new OverlayUpdateRunnable(4, closeable));
        } catch (RejectedExecutionException e) {
            Level level = Level.WARNING;
            Logger logger = a;
            // isLoggable guards the String.format, so the message is only built when WARNING is
            // enabled.
            if (logger.isLoggable(level)) {
                logger.log(level, String.format("while submitting close to %s; will close inline", executor), (Throwable) e);
            }
            a(closeable, DirectExecutor.INSTANCE);
        }
    }
}
