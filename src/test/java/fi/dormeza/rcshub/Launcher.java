/*
 * Runs the whole app the way a phone would and prints what a user would see, for a person to read
 * rather than as a test with assertions. run seeds the contacts provider from a CSV resource,
 * fires the package's launcher intent through an ActivityStack, and then loops. Each pass runs the
 * stack for 100 ms and prints any screen change, stack event or new toast. It then checks the top
 * activity and takes the next scripted step, guarded by one-shot flags. The fields app, stack,
 * lastScreen, toastsShown and start are shared by run and the printing helpers, so stack and start
 * must be set before the first show or clock call.
 */
package fi.dormeza.rcshub;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import fi.dormeza.rcshub.application.AutoConfigurationAuthenticationActivity;
import fi.dormeza.rcshub.application.CountryPickerActivity;
import fi.dormeza.rcshub.application.SiltaHomeActivity;
import fi.dormeza.rcshub.testutil.ActivityStack;
import fi.dormeza.rcshub.testutil.Device;
import fi.dormeza.rcshub.testutil.Screen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the program as a phone does, under Robolectric: Android has created the Application the
 * manifest names (RcseMain); the device's contacts provider holds the contacts of
 * launcher-contacts.csv; the launcher intent starts the app's launcher activity. The main looper
 * then runs and every screen is printed as it changes (its visible texts, [buttons] and {fields}).
 * A scripted user picks the country, types the number and the password on the provisioning
 * screen and, on the home screen, goes through the tabs.
 *
 * An example, not a test: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 * Options (system properties): country (default Finland), msisdn (national number, default
 * 401234567), password (default secret), seconds (looper time to run on the home screen,
 * default 15).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Created in run before anything is shown; show, click, pickCountry and showTabs all
     * dereference it.
     */
    private ActivityStack stack;

    /**
     * Full text of the last printed screen, heading included; a screen is printed again only when
     * its text changes. Any real screen starts with "== ", so it can never equal this initial
     * value, and the first screen always prints.
     */
    private String lastScreen = "";

    /**
     * Toasts already reported. If several toasts are shown between two checks, the count jumps by
     * more than one but only the latest toast's text is printed.
     */
    private int toastsShown = 0;

    /**
     * Uptime when run began; clock subtracts it so the printed stamps count from the start of the
     * run.
     */
    private long start;

    @Test
    public void run() throws Exception {
        String country = System.getProperty("country", "Finland");
        String msisdn = System.getProperty("msisdn", "401234567");
        String password = System.getProperty("password", "secret");
        // Integer.getInteger falls back to 15 when the property is missing or is not a valid
        // integer.
        int seconds = Integer.getInteger("seconds", 15);

        // Set before anything prints, so the first time stamp is close to 0.0 s.
        start = android.os.SystemClock.uptimeMillis();
        // Leaves out Robolectric's trace of each broadcast's receivers
        System.setErr(new PrintStream(System.err, true) {
            @Override
            public PrintStream format(String format, Object... args) {
                // Matches on the format string's prefix, not the formatted text, and returns this
                // without writing, so each such line is silently dropped.
                return format.startsWith("Intent = %s; Matching wrappers") ? this : super.format(format, args);
            }
        });

        // The device's part: its contacts
        Device.installContactsProvider(app);
        // Done before the launch so the app finds a populated phone book the first time it reads
        // contacts.
        int contacts = addPhoneContacts("launcher-contacts.csv");
        say("phone book: " + contacts + " contacts");

        // The launcher's part: the app's launcher intent
        stack = new ActivityStack(app);
        // Prints each activity as it resumes, so screens that open and close within one 100 ms
        // pass still appear.
        stack.setWatcher(new ActivityStack.Watcher() {
            public void resumed(Activity activity) {
                show(activity);
            }
        });
        // Resolves the activity the manifest marks as MAIN/LAUNCHER. If the package has no such
        // activity this returns null, and the next line fails.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("launcher intent: " + launch.getComponent().getClassName());
        // Starts from the Application context, which on Android needs FLAG_ACTIVITY_NEW_TASK, just
        // as a home-screen launch does.
        stack.start(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        show();

        // Each flag fires its user action at most once. The country tap must come before the pick,
        // and the pick before typing the number.
        boolean countryAsked = false;
        boolean countryPicked = false;
        boolean numberTyped = false;
        boolean passwordTyped = false;
        // -1 means the home screen has not been reached yet. A positive value is the looper time
        // left in ms, and 0 ends the loop.
        long homeLeft = -1;
        // Capped at 1200 passes, which is about 120 s of looper time at 100 ms a pass. With
        // seconds=15, homeLeft becomes 15000 and drops by 100 a pass, reaching exactly 0 after 150
        // more passes. Any whole number of seconds is a multiple of 100 ms, so the countdown
        // cannot skip past 0.
        for (int step = 0; step < 1200 && homeLeft != 0; step++) {
            stack.run(Duration.ofMillis(100));
            // Lets the app's background threads land their results
            Thread.sleep(5);
            show();
            Activity top = stack.top();
            if (top == null) {
                say("no activity left");
                break;
            }
            // Decremented before the branches below, so the pass that first reaches the home
            // screen does not count against the time left.
            if (homeLeft > 0) {
                homeLeft -= 100;
            }
            if (top instanceof AutoConfigurationAuthenticationActivity) {
                // The number form is checked first. On the first visit the user taps the country
                // button. After returning from the picker, the number is typed; until then the
                // screen is only watched.
                if (visible(top, R.id.msisdnQueryLayout)) {
                    if (!countryAsked) {
                        countryAsked = true;
                        user("taps the country button");
                        click(top.findViewById(R.id.countryNameButton));
                    } else if (countryPicked && !numberTyped) {
                        numberTyped = true;
                        user("types " + msisdn + " and taps Done");
                        ((EditText)top.findViewById(R.id.msisdnEditText)).setText(msisdn);
                        click(doneButton(top, R.id.msisdnQueryLayout));
                    }
                } else if (visible(top, R.id.passwordQueryLayout) && !passwordTyped) {
                    passwordTyped = true;
                    user("types the password and taps Done");
                    ((EditText)top.findViewById(R.id.passwordEditText)).setText(password);
                    click(doneButton(top, R.id.passwordQueryLayout));
                }
            } else if (top instanceof CountryPickerActivity && !countryPicked) {
                countryPicked = true;
                user("searches for " + country + " and picks it");
                pickCountry((CountryPickerActivity)top, country);
            } else if (top instanceof SiltaHomeActivity && homeLeft < 0) {
                showTabs((SiltaHomeActivity)top);
                homeLeft = seconds * 1000L;
                say("(the looper runs " + seconds + " s more on the home screen)");
            }
        }
        // Reached both after the countdown and after the loop cap or the no-activity break.
        stack.shutDown();
    }

    // ---------------------------------------------------------------------------------- device

    /**
     * Adds the contacts of the data file (name,number[,starred]) to the device's contacts
     * provider, as the phone's contacts app would.
     */
    private int addPhoneContacts(String resource) throws Exception {
        // Counts the contact lines added, not the rows written; each line writes three rows.
        int count = 0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8));
        String line;
        // Lines are name,number[,starred]. Blank lines and lines starting with # are skipped.
        // Names cannot contain commas, since the line is split on every comma, and a line without
        // a number throws ArrayIndexOutOfBoundsException.
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split(",");
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // The null account type and name make a local contact, which belongs to no sync
            // account.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());
            // The back reference to operation 0 fills RAW_CONTACT_ID with the id of the raw
            // contact inserted by the first operation in this same batch.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fields[0].trim())
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, fields[1].trim())
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
            // One batch per line, so each contact's raw contact, name and number are applied
            // together.
            ContentProviderResult[] results = app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            // Only a third field of exactly "1" (after trimming) stars the contact. STARRED lives
            // on the aggregated contact, so its id is first read from the new raw contact's row
            // and then updated.
            if (fields.length > 2 && "1".equals(fields[2].trim())) {
                // Starred in the contacts app
                Cursor raw = app.getContentResolver().query(results[0].uri,
                        new String[] { ContactsContract.RawContacts.CONTACT_ID }, null, null, null);
                raw.moveToFirst();
                ContentValues star = new ContentValues();
                star.put(ContactsContract.Contacts.STARRED, 1);
                app.getContentResolver().update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        raw.getLong(0)), star, null, null);
                raw.close();
            }
            // Counts every non-comment line, starred or not.
            count++;
        }
        reader.close();
        return count;
    }

    // ------------------------------------------------------------------------------------ user

    private static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Checks only the view's own visibility flag, not whether its parents are shown.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * @return the Done button of a layout of the provisioning screen
     */
    private static View doneButton(Activity activity, int layoutId) {
        View layout = activity.findViewById(layoutId);
        // Searches only inside the given layout, because the provisioning screen may contain other
        // "Done" buttons. Returns null if none is found, and click then fails on it.
        return find(layout, "Done");
    }

    private static View find(View root, String text) {
        // Depth-first in child order, checking the root first, so the first match in layout order
        // wins. contentEquals compares the text's characters, so styled or spanned text still
        // matches.
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView)root).getText())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup)root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void click(View view) {
        view.performClick();
        // Lets the click's effects, such as a started activity, run before the screen is printed.
        stack.settle();
        show();
    }

    /**
     * Opens the search of the country list, types the name and taps the first country found.
     */
    private void pickCountry(CountryPickerActivity picker, String country) {
        com.actionbarsherlock.view.Menu menu = Screen.menu(picker);
        com.actionbarsherlock.view.MenuItem search = menu != null ? menu.findItem(R.id.menu_item_search) : null;
        // The search is used only when the menu item's action view is the library's SearchView.
        // Otherwise a note is printed and the full list is scanned instead.
        if (search != null && search.getActionView() instanceof com.actionbarsherlock.widget.SearchView) {
            search.expandActionView();
            com.actionbarsherlock.widget.SearchView searchView =
                    (com.actionbarsherlock.widget.SearchView)search.getActionView();
            searchView.setIconified(false);
            searchView.setQuery(country, false);
        } else {
            say("(no search view in the action bar: " + (search != null ? search.getActionView() : "no item") + ")");
        }
        // Gives the list's filter 300 ms of looper time to apply the query before the list is
        // read.
        stack.run(Duration.ofMillis(300));
        show();
        ListView list = (ListView)picker.findViewById(R.id.countryListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // An item matches if its toString contains the name, or if it is a CountryInfo with
            // exactly that name. With "Finland", the first item whose text contains Finland is
            // picked.
            if (item.toString().contains(country) || (item instanceof fi.dormeza.rcshub.application.CountryInfo
                    && country.equals(((fi.dormeza.rcshub.application.CountryInfo)item).getCountryName()))) {
                // A fresh row view is built for the click; the item's id comes from the adapter.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                stack.settle();
                return;
            }
        }
        // Reached only when no item matched, which leaves the picker on top.
        say("(" + country + " is not in the list)");
    }

    /**
     * Shows each tab of the home screen, then the first again.
     */
    private void showTabs(SiltaHomeActivity home) {
        com.actionbarsherlock.app.ActionBar bar = ((SherlockFragmentActivity)home).getSupportActionBar();
        // The tab that is selected at the start is skipped in the loop and reselected at the end.
        // For three tabs with index 0 selected, the order is 1, 2, then 0.
        int selected = bar.getSelectedNavigationIndex();
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (i == selected) {
                continue;
            }
            user("opens the tab " + bar.getTabAt(i).getText());
            bar.selectTab(bar.getTabAt(i));
            // Each tab gets 500 ms of looper time to load its content before it is printed.
            stack.run(Duration.ofMillis(500));
            show();
        }
        user("opens the tab " + bar.getTabAt(selected).getText());
        bar.selectTab(bar.getTabAt(selected));
        stack.run(Duration.ofMillis(300));
        show();
    }

    // --------------------------------------------------------------------------------- printing

    private void show() {
        show(stack.top());
    }

    private void show(Activity top) {
        // Events are printed before the screen, so the events that led to a screen come first.
        for (String event : stack.takeEvents()) {
            say("  (" + event + ")");
        }
        if (top != null) {
            String screen = "== " + top.getClass().getSimpleName() + " ==\n" + Screen.describe(top);
            if (!screen.equals(lastScreen)) {
                lastScreen = screen;
                // The stamp has one decimal place in a field five characters wide; for example,
                // 1234 ms prints as "[  1.2 s] ".
                System.out.print(String.format("[%5.1f s] ", clock() / 1000.0) + screen);
            }
        }
        int count = ShadowToast.shownToastCount();
        if (count > toastsShown) {
            toastsShown = count;
            say("** toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private long clock() {
        return android.os.SystemClock.uptimeMillis() - start;
    }

    private static void user(String what) {
        System.out.println(">> user " + what);
    }

    private static void say(String what) {
        System.out.println(what);
    }
}
