/*
 * Counts up from 1 with an atomic increment, so concurrent callers get distinct codes; after
 * Integer.MAX_VALUE the value wraps to negative.
 */
package com.mivorio.dev130378.app295281;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one on each call, so that one pending intent
 * does not replace another that differs only in its extras.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
