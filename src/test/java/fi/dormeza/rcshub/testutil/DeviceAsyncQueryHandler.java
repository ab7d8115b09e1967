package fi.dormeza.rcshub.testutil;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

/**
 * AsyncQueryHandler as on a device: the query runs on the worker thread and its answer comes on
 * the caller's looper after what the caller is doing (Robolectric's own shadow answers inside
 * startQuery). Use with {@code @Config(shadows = DeviceAsyncQueryHandler.class)}.
 */
@Implements(AsyncQueryHandler.class)
public class DeviceAsyncQueryHandler {
}
