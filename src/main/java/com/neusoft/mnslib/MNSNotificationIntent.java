package com.neusoft.mnslib;

import android.content.Context;
import android.content.Intent;

/**
 * Intent of a built-in notification, made from a push payload. Its class marks it, so that
 * MNSNotifier fetches its image before launch and lets the displayer alert when shown.
 */
public class MNSNotificationIntent extends Intent {

    public MNSNotificationIntent(Context context, Class<?> cls) {
        super(context, cls);
    }
}
