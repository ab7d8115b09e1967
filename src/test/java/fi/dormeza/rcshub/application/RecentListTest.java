/*
 * Drives the home screen's Recent tab under Robolectric against parties scripted through
 * RemoteParty: each test first has Alice, Bob or others send chats or place calls, then opens the
 * last action-bar tab and inspects the rows of the list's RecentListAdapter. setUp seeds the
 * stores, contact lists, chat sessions and contacts provider, joins both parties, marks
 * provisioning done and starts the services and engine in that order; tearDown winds down the
 * activity, if one was built, before stopping the engine. The row helpers read the adapter
 * directly, building each row view afresh, and waitFor polls because the list fills from other
 * threads.
 */
package fi.dormeza.rcshub.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.SiltaChatActivity;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.testutil.Device;
import fi.dormeza.rcshub.testutil.DeviceAsyncQueryHandler;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Recent tab of the home screen over conversations and calls the remote parties make.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentListTest {
    /**
     * Both numbers are joined in setUp, and position() finds rows by comparing these exact strings
     * with getPhoneNumber.
     */
    private static final String ALICE = "+358401111111";
    private static final String BOB = "+358402222222";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in groupRowOpensConversation after a restart, so tearDown always stops whichever
     * engine is current.
     */
    private ServiceController<RcsCoreService> engine;
    /**
     * Stays null until openRecentTab builds the activity; tearDown only runs its lifecycle down
     * when it was built.
     */
    private ActivityController<SiltaHomeActivity> home;

    @Before
    public void setUp() throws Exception {
        Device.installStores(app);
        Device.resetContactLists();
        Device.resetChatSessions();
        Device.installContactsProvider(app);
        // RemoteParty is used through static calls, so leaveAll clears parties a previous test
        // joined before the two used here are added.
        RemoteParty.leaveAll();
        RemoteParty.join(ALICE);
        RemoteParty.join(BOB);
        // Own number and the provisioning flag are written before any service starts.
        RcsSettings.getInstance().setMsisdn("+358409999999");
        RcsSettings.getInstance().writeParameter(RcsSettingsData.INITIAL_PROVISIONING_DONE, RcsSettingsData.TRUE);
        // The contact list service starts before launchRcsService, and the engine controller is
        // obtained only after the launch; tearDown hands that controller back to stopEngine.
        Device.startAppService(app, ContactListService.class);
        LauncherUtils.launchRcsService(app, false);
        engine = Device.startRequestedEngine(app);
    }

    @After
    public void tearDown() throws Exception {
        if (home != null) {
            // Pause, stop and destroy run in lifecycle order before the engine is stopped below.
            home.pause().stop().destroy();
        }
        Device.stopEngine(app, engine);
    }

    private ListView openRecentTab() throws Exception {
        // setup() drives the activity through create, start and resume so its views exist.
        home = Robolectric.buildActivity(SiltaHomeActivity.class).setup();
        Device.idle();
        // The Recent tab is taken as the last one; with the three tabs homeTabsMenuSearchAndBack
        // checks, that is index 2.
        home.get().getSupportActionBar().selectTab(home.get().getSupportActionBar().getTabAt(
                home.get().getSupportActionBar().getTabCount() - 1));
        Device.idle();
        final ListView list = (ListView)home.get().findViewById(R.id.recentslistView);
        // Every caller scripts at least two rows, so the wait ends once more than one is present;
        // a null adapter counts as not ready.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && rows(list).getCount() > 1;
            }
        });
        return list;
    }

    /** Lets the app's worker threads and the main looper run until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // A five-second wall-clock deadline; each round idles, checks, then sleeps 20 ms, so at
        // most about 250 rounds before the AssertionError.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Device.idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private RecentListAdapter rows(ListView list) {
        // The ListView's adapter is a HeaderViewListAdapter, so the RecentListAdapter is unwrapped
        // and positions here count its own rows only.
        return (RecentListAdapter)((android.widget.HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter();
    }

    private View row(ListView list, int position) {
        // Passing null as the convert view makes the adapter build a new row rather than reuse
        // one.
        return rows(list).getView(position, null, list);
    }

    /**
     * Linear scan returning the first row whose number matches, or -1 when none does.
     */
    private int position(ListView list, String number) {
        for (int i = 0; i < rows(list).getCount(); i++) {
            if (number.equals(rows(list).getItem(i).getPhoneNumber())) {
                return i;
            }
        }
        return -1;
    }

    private String text(View row, int id) {
        return ((TextView)row.findViewById(id)).getText().toString();
    }

    /**
     * Alice sends two messages; Bob calls and hangs up before the user answers.
     */
    private ListView openRecentTabWithChatAndCall() throws Exception {
        // Both messages come from one party, so they make a single conversation row showing the
        // later text with an unread count of two.
        RemoteParty.sendsChat(ALICE, "First from Alice");
        // the two messages get distinct times, on either clock
        Thread.sleep(5);
        android.os.SystemClock.sleep(5);
        RemoteParty.sendsChat(ALICE, "Second from Alice");
        // The flag is false here and true in missedVideoCallRowSaysVideo; hanging up before any
        // answer makes the row a missed call.
        RemoteParty.calls(BOB, false);
        Device.idle();
        RemoteParty.hangsUp(BOB);
        Device.idle();
        return openRecentTab();
    }

    @Test
    public void oneRowPerConversationAndCall() throws Exception {
        ListView list = openRecentTabWithChatAndCall();
        // Alice's two messages share one row and Bob's call takes the other, giving two.
        assertEquals(2, rows(list).getCount());
        // The newest row starts the time group
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.textViewHeader).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.textViewHeader).getVisibility());
        // Rows are located by number because the order of the chat and the call is not asserted.
        View call = row(list, position(list, BOB));
        assertTrue(text(call, R.id.textViewMessage), text(call, R.id.textViewMessage).contains("Missed"));
        View chatRow = row(list, position(list, ALICE));
        assertTrue(text(chatRow, R.id.textViewMessage).endsWith("Second from Alice"));
        assertEquals(View.VISIBLE, chatRow.findViewById(R.id.unreadMessages).getVisibility());
        assertTrue(text(chatRow, R.id.unreadMessages).contains("2"));
        assertTrue(text(chatRow, R.id.textViewTime).length() > 0);
    }

    @Test
    public void missedVideoCallRowSaysVideo() throws Exception {
        RemoteParty.sendsChat(ALICE, "Hi");
        RemoteParty.calls(BOB, true);
        Device.idle();
        RemoteParty.hangsUp(BOB);
        Device.idle();
        ListView list = openRecentTab();
        String message = text(row(list, position(list, BOB)), R.id.textViewMessage);
        // Compared with the string resource, so the check follows the app's resources rather than
        // literal text.
        assertTrue(message, message.contains(app.getString(R.string.log_msg_call_type_video)));
    }

    @Test
    public void searchKeepsMatchingRows() throws Exception {
        ListView list = openRecentTabWithChatAndCall();
        // The options menu as the window builds it
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(home.get());
        // Create then prepare the options panel, with a null view for prepare, so the search
        // item's action view exists.
        home.get().onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        home.get().onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        // The item's action view is a ViewGroup whose first child is the SearchView.
        com.actionbarsherlock.widget.SearchView search = (com.actionbarsherlock.widget.SearchView)((android.view.ViewGroup)menu
                .findItem(R.id.menu_item_search).getActionView()).getChildAt(0);
        // Only Bob's number contains 2222, so filtering should leave one row; false means the
        // query is not submitted.
        search.setQuery("2222", false);
        // The adapter is captured once; the filter changes its count in place.
        final RecentListAdapter adapter = rows(list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() == 1;
            }
        });
        assertEquals(BOB, adapter.getItem(0).getPhoneNumber());
    }

    @Test
    public void rowOpensConversation() throws Exception {
        ListView list = openRecentTabWithChatAndCall();
        int alice = position(list, ALICE);
        // The same index serves as view position and row id.
        list.performItemClick(row(list, alice), alice, alice);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals("fi.dormeza.rcshub.CHAT", intent.getAction());
        assertEquals(ALICE, intent.getStringExtra("contact"));
        ActivityController<SiltaChatActivity> chat = Robolectric.buildActivity(SiltaChatActivity.class, intent).setup();
        Device.idle();
        ListView messages = (ListView)chat.get().findViewById(R.id.chatListView);
        // The chat screen lists Alice's two messages.
        assertEquals(2, messages.getAdapter().getCount());
        chat.pause().stop().destroy();
    }

    @Test
    public void deleteAfterConfirmRemovesRow() throws Exception {
        final ListView list = openRecentTabWithChatAndCall();
        // getChildAt takes an index among the list's child views, here taken as equal to Alice's
        // adapter position.
        list.showContextMenuForChild(list.getChildAt(position(list, ALICE)));
        Device.idle();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The first context menu item leads to the confirmation dialog whose title is checked
        // next.
        shadowOf(menu).clickOnItem(0);
        Device.idle();
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.delete_conversation_dlg_title), shadowOf(confirm).getTitle());
        // Removal completes off the click, hence the wait for the count to drop to one.
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list).getCount() == 1;
            }
        });
        assertEquals(BOB, rows(list).getItem(0).getPhoneNumber());
    }

    @Test
    public void showMoreAddsOlderRows() throws Exception {
        // i runs from 10 to 35: 26 parties, each with a two-digit suffix so all numbers have the
        // same length.
        for (int i = 10; i < 36; i++) {
            String number = "+3584050000" + i;
            RemoteParty.join(number);
            RemoteParty.sendsChat(number, "Hello " + i);
        }
        Device.idle();
        final ListView list = openRecentTab();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Of the 26 conversations, the first page holds 25.
                return rows(list).getCount() == 25;
            }
        });
        View more = home.get().findViewById(R.id.showMoreButton);
        // Visibility is checked on the button's parent container.
        assertEquals(View.VISIBLE, ((View)more.getParent()).getVisibility());
        more.performClick();
        // Checked without waiting, so one click must add the remaining 26th row at once.
        assertEquals(26, rows(list).getCount());
    }

    /**
     * Alice and Bob write in a group chat; the app starts anew (no chat session in the engine).
     * The chat screen's history query answers after its onCreate, as on a device.
     */
    @Test
    @Config(shadows = DeviceAsyncQueryHandler.class)
    public void groupRowOpensConversation() throws Exception {
        // The returned chat id addresses both group messages that follow.
        String chatId = RemoteParty.invitesToGroupChat(ALICE, "Party", BOB);
        RemoteParty.sendsGroupChat(ALICE, chatId, "Welcome");
        RemoteParty.sendsGroupChat(BOB, chatId, "Hello from Bob");
        // Stop, clear chat sessions and relaunch, so the group chat is known only from stored
        // history; the engine field takes the new controller for tearDown.
        Device.stopEngine(app, engine);
        Device.resetChatSessions();
        LauncherUtils.launchRcsService(app, false);
        engine = Device.startRequestedEngine(app);
        // A one-to-one chat gives the tab a second row so openRecentTab's wait can end.
        RemoteParty.sendsChat(ALICE, "First from Alice");
        ListView list = openRecentTab();
        // With two rows, the group row is whichever of positions 0 and 1 is the group item.
        int group = rows(list).getItem(0).isGroupChatItem() ? 0 : 1;
        list.performItemClick(row(list, group), group, group);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals("fi.dormeza.rcshub.GROUPCHAT", intent.getAction());
        ActivityController<SiltaChatActivity> chat = Robolectric.buildActivity(SiltaChatActivity.class, intent).setup();
        final ListView messages = (ListView)chat.get().findViewById(R.id.chatListView);
        // Under DeviceAsyncQueryHandler the adapter can still be null after setup, hence the wait.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return messages.getAdapter() != null;
            }
        });
        // Each row text is prefixed with a bar, so contains("|Welcome") matches a row whose text
        // begins with it; the joined string doubles as the failure message.
        String shown = "";
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            shown += "|" + text(messages.getAdapter().getView(i, null, messages), R.id.chatMessageTextView);
        }
        assertTrue(shown, shown.contains("|Welcome") && shown.contains("|Hello from Bob"));
        chat.pause().stop().destroy();
    }
}
