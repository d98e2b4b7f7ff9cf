/*
 * Wraps one shared otto Bus so every post reaches subscribers on the main thread. A post made on
 * the main thread is delivered at once, and a post from any other thread is queued to a
 * main-looper Handler.
 */
package com.naver.glink.android.sdk.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The SDK's one event bus (otto). Events posted off the main thread are delivered on it.
 */
public class EventBus {

    /**
     * ThreadEnforcer.ANY makes otto accept calls from any thread, so post alone decides which
     * thread delivers.
     */
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void register(Object subscriber) {
        bus.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public static void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bus.post(event);
                }
            });
        }
    }
}
