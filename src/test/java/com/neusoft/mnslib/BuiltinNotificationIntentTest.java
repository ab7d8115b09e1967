/*
 * Robolectric tests of MNSNotifier.getBuiltinNotificationIntent. A poll payload must give an
 * intent for MNSNotificationDisplayer with its fields as extras. A payload it does not recognise,
 * or an incomplete poll, must give null rather than an intent.
 */
package com.neusoft.mnslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.neusoft.mnslib.ui.MNSNotificationDisplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The push library turning a notification payload into the intent that shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuiltinNotificationIntentTest {

    /**
     * The Robolectric application context that the library builds its intent from.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pollPayloadGivesDialogType2WithTextFeedbackUrlAndAnswers() {
        String payload = "<p><t>2</t><x>Coffee &amp; cake at 3?</x><w>feedback.example/poll/7?answer=</w>"
                + "<n0>nope</n0><n1>sure</n1></p>";

        MNSNotificationIntent intent = MNSNotifier.getBuiltinNotificationIntent(payload, context);

        assertEquals(MNSNotificationDisplayer.class.getName(), intent.getComponent().getClassName());
        // Only the NEW_TASK bit is checked, so other flags may be set too.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(2, intent.getIntExtra("dlg_type", -1));
        assertEquals("Coffee & cake at 3?", intent.getStringExtra("text"));
        assertEquals("feedback.example/poll/7?answer=", intent.getStringExtra("feedback_url"));
        assertEquals("sure", intent.getStringExtra("yes"));
        assertEquals("nope", intent.getStringExtra("no"));
        assertNull(intent.getStringExtra("img_url"));
    }

    /**
     * Both kinds of input must give null rather than an intent or an exception.
     */
    @Test
    public void payloadOfAnUnknownKindGivesNoIntent() {
        // the app's own "messages waiting" push is not a built-in notification
        assertNull(MNSNotifier.getBuiltinNotificationIntent("{\"t\":\"w\"}", context));
        // nor is a poll without its feedback URL and answers
        assertNull(MNSNotifier.getBuiltinNotificationIntent("<p><t>2</t><x>Coffee?</x></p>", context));
    }
}
