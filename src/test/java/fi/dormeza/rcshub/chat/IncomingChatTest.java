/*
 * Covers chats the remote party starts. A message from Alice while no chat is open must post a
 * notification that opens the chat with that message. A message into the open chat must only add a
 * row. A session restarted by Alice must keep the same screen working. Each test starts the
 * engine, drives Alice through RemoteParty, idles, and then checks the shadow NotificationManager,
 * the rows and the stored status.
 */
package fi.dormeza.rcshub.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.testutil.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A chat the remote party starts: notification while the chat is not on screen, refresh of the
 * chat on screen, a session the remote party replaces.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingChatTest extends ChatTestBase {

    /**
     * Returns null when no notification with this tag and id is posted, which
     * openChatIsRefreshedWithoutNotification relies on.
     */
    private Notification chatNotification() {
        NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the number's digits cut to an int, as the app posts it
        return shadowOf(nm).getNotification(GenericChatSessionHandler.CHAT_MESSAGE_TAG,
                (int)Long.parseLong(ALICE.substring(1)));
    }

    @Test
    public void notificationOpensConversationWithFirstMessage() {
        startEngine();
        RemoteParty.sendsChat(ALICE, "Are you free tonight?");
        Device.idle();
        Notification notification = chatNotification();
        assertNotNull("new message notification", notification);
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("Are you free"));
        // The intent saved in the content PendingIntent is what a tap would launch; opening it
        // must show the first message as the only row.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        openChat(tapped);
        assertEquals(1, messageCount());
        assertTrue(rowText(0).toString().startsWith("Are you free tonight?"));
        send("Yes");
        assertEquals(7, storedStatus("Yes"));
    }

    @Test
    public void openChatIsRefreshedWithoutNotification() {
        startEngine();
        openChat(ALICE);
        RemoteParty.sendsChat(ALICE, "Hello there");
        Device.idle();
        // With the chat already on screen, the incoming message must post no notification and go
        // straight into the list as its one row.
        assertEquals(null, chatNotification());
        assertEquals(1, messageCount());
        send("Hi");
        assertEquals(7, storedStatus("Hi"));
        assertEquals(2, messageCount());
    }

    @Test
    public void replacedSessionGoesOn() {
        startEngine();
        openChat(ALICE);
        send("First");
        // The restarted session arrives with its own first message, which adds a second row to the
        // open chat. The next send and reply must land in the same screen, giving four rows.
        RemoteParty.restartsChat(ALICE, "New session");
        Device.idle();
        assertEquals(2, messageCount());
        send("Second");
        assertEquals(7, storedStatus("Second"));
        RemoteParty.sendsChat(ALICE, "Got it");
        Device.idle();
        assertEquals(4, messageCount());
    }
}
