package fi.dormeza.rcshub.chat;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.testutil.ActivityStack;
import fi.dormeza.rcshub.testutil.Device;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the chat tests share: a provisioned app whose network has Alice, the engine started by the
 * app's launcher, the chat screen opened by intent, text typed and sent; the ActivityStack does
 * Android's part.
 */
public abstract class ChatTestBase {
    static final String ALICE = "+358401111111";
    static final String BOB = "+358402222222";
    static final String CAROL = "+358403333333";

    final Application app = RuntimeEnvironment.getApplication();
    ActivityStack stack;
    ActivityController<SiltaChatActivity> chat;

    @Before
    public void setUp() throws Exception {
        Device.installStores(app);
        Device.resetContactLists();
        Device.resetChatSessions();
        Device.installContactsProvider(app);
        RemoteParty.leaveAll();
        RemoteParty.join(ALICE);
        RcsSettings.getInstance().setMsisdn("+358409999999");
        RcsSettings.getInstance().writeParameter(RcsSettingsData.INITIAL_PROVISIONING_DONE, RcsSettingsData.TRUE);
        // What RcseMain asked for
        stack = new ActivityStack(app);
        stack.settle();
    }

    @After
    public void tearDown() throws Exception {
        stack.shutDown();
    }

    void startEngine() {
        LauncherUtils.launchRcsService(app, false);
        stack.settle();
    }

    @SuppressWarnings("unchecked")
    SiltaChatActivity openChat(Intent intent) {
        stack.start(intent);
        chat = (ActivityController<SiltaChatActivity>)stack.topController();
        return chat.get();
    }

    /**
     * Opens the chat with the contact as the contact list does; the chat can be written to once
     * the contact's capabilities are known (asked on a worker thread).
     */
    SiltaChatActivity openChat(String contact) {
        Intent intent = new Intent(ChatUtils.NEUSOFT_SINGLE_CHAT);
        intent.putExtra("contact", contact);
        intent.putExtra("isOriginator", true);
        openChat(intent);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return chat.get().findViewById(R.id.chat_send_button).isEnabled();
            }
        });
        return chat.get();
    }

    /**
     * Lets the app's worker threads and the main looper run until the condition holds.
     */
    void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                Device.idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    void type(String text) {
        ((EditText)chat.get().findViewById(R.id.chat_edit)).setText(text);
        Device.idle();
    }

    void send(String text) {
        type(text);
        chat.get().findViewById(R.id.chat_send_button).performClick();
        Device.idle();
    }

    ListView messageList() {
        return (ListView)chat.get().findViewById(R.id.chatListView);
    }

    int messageCount() {
        return messageList().getAdapter() != null ? messageList().getAdapter().getCount() : 0;
    }

    View row(int position) {
        ListView list = messageList();
        return list.getAdapter().getView(position, null, list);
    }

    CharSequence rowText(int position) {
        return ((TextView)row(position).findViewById(R.id.chatMessageTextView)).getText();
    }

    /**
     * @return the status of the stored message with the text, -1 when there is none
     */
    int storedStatus(String text) {
        Cursor c = app.getContentResolver().query(RichMessagingData.CONTENT_URI, new String[] { "status" },
                "_data=?", new String[] { text }, "_date DESC");
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }
}
