package com.zaldenex.freemusic2018tiuk;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh ids for notifications and PendingIntent request codes. */
final class NotificationIds {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int nextId() {
        return next.getAndIncrement();
    }
}
