/*
 * Keeps a separate stack of spans for each thread: pushSpan adds to the head, popSpan takes the
 * head off and drops the thread's stack once it is empty, and peek reads the head without removing
 * it.
 */
package com.appdynamics.opentelemetry.util;

import com.appdynamics.opentelemetry.sdk.AppdynamicsSpan;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class AppdynamicsSpanThreadLocal {

    private static final ThreadLocal<Deque<AppdynamicsSpan>> TLS = new ThreadLocal<Deque<AppdynamicsSpan>>() {
        @Override
        public Deque initialValue() {
            return new ConcurrentLinkedDeque<AppdynamicsSpan>();
        }
    };

    public static void pushSpan(AppdynamicsSpan span) {
        Deque<AppdynamicsSpan> stack = TLS.get();
        stack.offerFirst(span);
    }

    public static AppdynamicsSpan popSpan() {
        AppdynamicsSpan span = null;
        Deque<AppdynamicsSpan> stack = TLS.get();
        try {
            span = stack.pop();
        } finally {
            // This runs even when pop throws on an empty stack, so the thread-local entry is
            // cleared either way and the next get builds a fresh deque.
            if (stack.isEmpty()) {
                TLS.remove();
            }
        }
        return span;
    }

    public static AppdynamicsSpan peek() {
        Deque<AppdynamicsSpan> stack = TLS.get();
        return stack.peek();
    }
}
