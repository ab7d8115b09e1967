package com.neusoft.mnslib.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper for generating unique IDs for notification views
 *
 * @category: MNSLib
 */
public class ViewId {
    private static ViewId INSTANCE = new ViewId();
    /**
     * The counter counts down from Integer.MAX_VALUE, so the first id is MAX_VALUE - 1.
     */
    private AtomicInteger mSeq = new AtomicInteger(Integer.MAX_VALUE);

    /**
     * Empty constructor for instantiating only internally
     */
    private ViewId() {
    };

    /**
     * Get unique id for notification view
     *
     * @return Next unique id, counting down from Integer.MAX_VALUE
     */
    public int getUniqueId() {
        // The atomic decrement keeps ids unique across threads until 2^32 calls wrap the counter.
        return mSeq.decrementAndGet();
    }

    public static ViewId getInstance() {
        return INSTANCE;
    }
}
