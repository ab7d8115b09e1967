package com.neusoft.mnslib.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wrapper for the C2DM BroadCastReceiver. Hands every received intent
 * over to the C2DMService.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Every intent is handed to the service, and the broadcast result is then set to OK.
        C2DMService.runIntentInService(context, intent);
        setResult(Activity.RESULT_OK, null, null);
    }

}
