/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Subscribers of one event, in subscription order. */
public class EventSource<T> {
    private final List<T> subscribers = new CopyOnWriteArrayList<>();

    public Subscription subscribe(T subscriber) {
        subscribers.add(subscriber);
        return () -> subscribers.remove(subscriber);
    }

    /** The current subscribers (the component firing the event iterates them). */
    public List<T> subscribers() { return List.copyOf(subscribers); }

    public interface Subscription {
        void cancel();
    }
}
