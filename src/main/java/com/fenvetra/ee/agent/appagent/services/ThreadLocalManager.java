package com.fenvetra.ee.agent.appagent.services;

import javax.inject.Singleton;

/**
 * Owns the agent's per-thread state, so that it can be cleared when a request leaves a thread.
 * Its operations come with the async transaction work.
 */
@Singleton
public class ThreadLocalManager {
}
