/*
 * Names threads from a shared counter: the first thread gets the plain name and later ones get the
 * name plus their number, so the name pool gives pool, pool-2, pool-3.
 */
package app.scan;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads that carry a given name, so work of an executor can be told apart in thread
 * dumps and logs. The second and later threads get a number appended to the name.
 */
public final class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    // java.lang is named because app.scan has a Runnable of its own.
    @Override
    public Thread newThread(java.lang.Runnable runnable) {
        // incrementAndGet gives each concurrent call its own number, so no two threads from one
        // factory share a name.
        int number = count.incrementAndGet();
        return new Thread(runnable, number == 1 ? name : name + "-" + number);
    }
}
