package com.fenvetra.ee.agent.appagent.services;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Owns the agent's per-thread state, so that it can be cleared when a request leaves a thread: the
 * owners of such state register how to clear it on the current thread.
 */
@Singleton
public class ThreadLocalManager {

    private final List<Runnable> cleaners = new CopyOnWriteArrayList<Runnable>();

    @Inject
    public ThreadLocalManager() {
    }

    public void register(Runnable cleaner) {
        cleaners.add(cleaner);
    }

    public void clearThreadState() {
        for (Runnable cleaner : cleaners) {
            cleaner.run();
        }
    }
}
