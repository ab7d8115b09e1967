package fi.dormeza.rcshub.testutil;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What an activity shows: the texts of its visible views, in layout order (the action bar's
 * title and tabs included). Buttons are written [text], editable fields {text or hint}, pictures
 * <their description>.
 */
public class Screen {

    /**
     * @return the visible texts of the activity's window
     */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * @return the visible texts on one line each, indented
     */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        for (String text : texts(activity)) {
            sb.append("    ").append(text).append('\n');
        }
        List<String> menu = menuTitles(activity);
        if (!menu.isEmpty()) {
            sb.append("    menu: ").append(String.join(", ", menu)).append('\n');
        }
        return sb.toString();
    }

    /**
     * @return the options menu of the action bar (ActionBarSherlock's), or null before it is made
     */
    public static com.actionbarsherlock.view.Menu menu(Activity activity) {
        try {
            Field sherlock = com.actionbarsherlock.app.SherlockFragmentActivity.class.getDeclaredField("mSherlock");
            sherlock.setAccessible(true);
            Object impl = sherlock.get(activity);
            if (impl == null) {
                return null;
            }
            Field menu = impl.getClass().getDeclaredField("mMenu");
            menu.setAccessible(true);
            return (com.actionbarsherlock.view.Menu)menu.get(impl);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the titles of the menu's visible items
     */
    public static List<String> menuTitles(Activity activity) {
        List<String> titles = new ArrayList<String>();
        com.actionbarsherlock.view.Menu menu = menu(activity);
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    titles.add(String.valueOf(menu.getItem(i).getTitle()));
                }
            }
        }
        return titles;
    }

    /**
     * Taps the menu item, as the action bar does (the activity, then its fragments).
     *
     * @return true when the item is on the menu and visible
     */
    public static boolean clickMenuItem(Activity activity, int id) {
        com.actionbarsherlock.view.Menu menu = menu(activity);
        if (menu == null || menu.findItem(id) == null || !menu.findItem(id).isVisible()) {
            return false;
        }
        android.view.MenuItem item = ((com.actionbarsherlock.internal.view.menu.MenuWrapper)menu).unwrap().findItem(id);
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        return true;
    }

    /**
     * @return the first visible view showing the text (a button, a list row's text, a tab)
     */
    public static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView)view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText)view;
            String shown = edit.getText().length() > 0 ? edit.getText().toString()
                    : (edit.getHint() != null ? edit.getHint() + " (hint)" : "");
            texts.add("{" + shown + "}");
        } else if (view instanceof CompoundButton) {
            CompoundButton check = (CompoundButton)view;
            texts.add((check.isChecked() ? "[x] " : "[ ] ") + check.getText());
        } else if (view instanceof Button) {
            texts.add("[" + ((Button)view).getText() + "]");
        } else if (view instanceof ImageView && view.getContentDescription() != null
                && (((ImageView)view).getDrawable() != null || view.getBackground() != null)) {
            texts.add("<" + view.getContentDescription() + ">");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView)view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            int count = group.getChildCount();
            if (view instanceof AbsListView && count == 0 && ((AbsListView)view).getAdapter() != null) {
                // A list not laid out yet shows its adapter's first rows
                describeAdapter((AbsListView)view, texts);
            }
            for (int i = 0; i < count; i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void describeAdapter(AbsListView list, List<String> texts) {
        int rows = Math.min(list.getAdapter().getCount(), 8);
        for (int i = 0; i < rows; i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> rowTexts = new ArrayList<String>();
            collect(row, rowTexts);
            if (!rowTexts.isEmpty()) {
                texts.add("  - " + String.join(" | ", rowTexts));
            }
        }
        if (list.getAdapter().getCount() > rows) {
            texts.add("  ... (" + list.getAdapter().getCount() + " rows)");
        }
    }
}
