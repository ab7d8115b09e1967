/*
 * Turns the app's list of smiley text codes into lookup structures and a picker dialog. The
 * constructor reads the texts from resources and pairs each one, by index, with a large and a
 * small drawable. It fills a per-instance trie that parsers get through getSmileys, and two static
 * maps, the small one read by getSmileyRes. showSmileyDialog builds a grid of the distinct large
 * icons and, on a tap, inserts the chosen text into an EditText. The dialog is kept in a static
 * field so dismissSmileyDialog can close it later, and the maps and that field are shared by every
 * instance and every call.
 */
package fi.dormeza.rcshub.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.utils.AbstractMessageParser.TrieNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Smileys implements AbstractMessageParser.Resources {

    /**
     * Names the same array resource the constructor reads. Entry i of that text list is paired
     * with entry i of both icon arrays, so the list and the arrays must stay in the same order.
     */
    private static final int DEFAULT_SMILEY_TEXTS = R.array.default_smiley_texts;

    /**
     * Holds only the most recently created dialog. dismissSmileyDialog and the grid click handler
     * both act on whatever this field holds when they run.
     */
    private static AlertDialog dialog;

    /**
     * Maps smiley text to its large drawable. The constructor fills it, and every construction
     * writes the same keys and values again.
     */
    private static HashMap<String, Integer> mSmileyToRes = new HashMap<String, Integer>();
    /**
     * Maps smiley text to its small drawable; getSmileyRes answers from this map.
     */
    private static HashMap<String, Integer> mSmallSmileyToRes = new HashMap<String, Integer>();

    /**
     * Smiley resource ID's. The order has to match the smiley index values.
     */
    private static final int [] DEFAULT_SMILEY_RES_IDS = {R.drawable.smiley_01_happy_large, R.drawable.smiley_01_happy_large, R.drawable.smiley_02_sad_large, R.drawable.smiley_02_sad_large, R.drawable.smiley_03_wink_large, R.drawable.smiley_03_wink_large, R.drawable.smiley_03_wink_large, R.drawable.smiley_03_wink_large,
        R.drawable.smiley_04_grin_large, R.drawable.smiley_04_grin_large, R.drawable.smiley_04_grin_large, R.drawable.smiley_04_grin_large, R.drawable.smiley_04_grin_large, R.drawable.smiley_04_grin_large, R.drawable.smiley_04_grin_large, R.drawable.smiley_04_grin_large,
        R.drawable.smiley_05_confused_large, R.drawable.smiley_05_confused_large, R.drawable.smiley_06_blushed_large, R.drawable.smiley_06_blushed_large, R.drawable.smiley_06_blushed_large, R.drawable.smiley_06_blushed_large, R.drawable.smiley_06_blushed_large, R.drawable.smiley_06_blushed_large,
        R.drawable.smiley_07_tongue_large, R.drawable.smiley_07_tongue_large, R.drawable.smiley_07_tongue_large, R.drawable.smiley_07_tongue_large, R.drawable.smiley_07_tongue_large, R.drawable.smiley_07_tongue_large, R.drawable.smiley_07_tongue_large, R.drawable.smiley_07_tongue_large,
        R.drawable.smiley_08_kiss_large, R.drawable.smiley_08_kiss_large, R.drawable.smiley_09_shocked_large, R.drawable.smiley_09_shocked_large, R.drawable.smiley_09_shocked_large, R.drawable.smiley_09_shocked_large, R.drawable.smiley_10_angry_large, R.drawable.smiley_10_angry_large,
        R.drawable.smiley_10_angry_large, R.drawable.smiley_10_angry_large, R.drawable.smiley_10_angry_large, R.drawable.smiley_10_angry_large, R.drawable.smiley_10_angry_large, R.drawable.smiley_10_angry_large, R.drawable.smiley_11_cool_large, R.drawable.smiley_11_cool_large,
        R.drawable.smiley_11_cool_large, R.drawable.smiley_11_cool_large, R.drawable.smiley_11_cool_large, R.drawable.smiley_11_cool_large, R.drawable.smiley_12_worried_large, R.drawable.smiley_12_worried_large, R.drawable.smiley_12_worried_large, R.drawable.smiley_12_worried_large,
        R.drawable.smiley_12_worried_large, R.drawable.smiley_13_devilish_large, R.drawable.smiley_13_devilish_large, R.drawable.smiley_13_devilish_large, R.drawable.smiley_13_devilish_large, R.drawable.smiley_14_crying_large, R.drawable.smiley_14_crying_large, R.drawable.smiley_14_crying_large,
        R.drawable.smiley_14_crying_large, R.drawable.smiley_14_crying_large, R.drawable.smiley_14_crying_large, R.drawable.smiley_14_crying_large, R.drawable.smiley_14_crying_large, R.drawable.smiley_15_laughing_large, R.drawable.smiley_15_laughing_large, R.drawable.smiley_15_laughing_large,
        R.drawable.smiley_15_laughing_large, R.drawable.smiley_16_disappointed_large, R.drawable.smiley_16_disappointed_large, R.drawable.smiley_16_disappointed_large, R.drawable.smiley_16_disappointed_large, R.drawable.smiley_17_angel_large, R.drawable.smiley_17_angel_large, R.drawable.smiley_17_angel_large,
        R.drawable.smiley_17_angel_large, R.drawable.smiley_18_nerd_large, R.drawable.smiley_18_nerd_large, R.drawable.smiley_19_sleepy_large, R.drawable.smiley_19_sleepy_large, R.drawable.smiley_19_sleepy_large, R.drawable.smiley_19_sleepy_large, R.drawable.smiley_20_rolling_eyes_large,
        R.drawable.smiley_20_rolling_eyes_large, R.drawable.smiley_20_rolling_eyes_large, R.drawable.smiley_20_rolling_eyes_large, R.drawable.smiley_21_sick_large, R.drawable.smiley_21_sick_large, R.drawable.smiley_21_sick_large, R.drawable.smiley_21_sick_large, R.drawable.smiley_22_no_speak_large,
        R.drawable.smiley_22_no_speak_large, R.drawable.smiley_22_no_speak_large, R.drawable.smiley_22_no_speak_large, R.drawable.smiley_23_thinking_large, R.drawable.smiley_23_thinking_large, R.drawable.smiley_24_sarcastic_large, R.drawable.smiley_24_sarcastic_large, R.drawable.smiley_24_sarcastic_large,
        R.drawable.smiley_24_sarcastic_large, R.drawable.smiley_25_rose_large, R.drawable.smiley_26_coffee_large, R.drawable.smiley_27_coctail_large, R.drawable.smiley_28_idea_large, R.drawable.smiley_28_idea_large, R.drawable.smiley_29_love_large, R.drawable.smiley_29_love_large, R.drawable.smiley_30_beer_large,
        R.drawable.smiley_30_beer_large, R.drawable.smiley_31_broken_heart_large, R.drawable.smiley_31_broken_heart_large, R.drawable.smiley_31_broken_heart_large, R.drawable.smiley_32_rock_on_large, R.drawable.smiley_33_pirate_large, R.drawable.smiley_34_silly_large, R.drawable.smiley_35_applause_large,
        R.drawable.smiley_36_penguin_large, R.drawable.smiley_37_music_note_large, R.drawable.smiley_38_star_large, R.drawable.smiley_39_clock_large, R.drawable.smiley_39_clock_large, R.drawable.smiley_40_pizza_large, R.drawable.smiley_40_pizza_large, R.drawable.smiley_41_money_large,
        R.drawable.smiley_41_money_large, R.drawable.smiley_42_sheep_large, R.drawable.smiley_42_sheep_large, R.drawable.smiley_43_pig_large, R.drawable.smiley_44_sun_large, R.drawable.smiley_45_rain_cloud_large, R.drawable.smiley_45_rain_cloud_large, R.drawable.smiley_46_umbrella_large,
        R.drawable.smiley_46_umbrella_large, R.drawable.smiley_47_aeroplane_large, R.drawable.smiley_47_aeroplane_large, R.drawable.smiley_48_birthday_cake_large, R.drawable.smiley_49_party_large, R.drawable.smiley_50_film_large, R.drawable.smiley_51_gift_large, R.drawable.smiley_51_gift_large,
        R.drawable.smiley_52_email_large, R.drawable.smiley_52_email_large, R.drawable.smiley_53_phone_large, R.drawable.smiley_53_phone_large, R.drawable.smiley_54_wave_large, R.drawable.smiley_55_big_hug_large
    };

    /**
     * Runs parallel to DEFAULT_SMILEY_RES_IDS entry for entry, so index i names the small version
     * of the same picture. Runs of equal entries let several text codes share one picture.
     */
    private static final int [] SMALL_SMILEY_RES_IDS = {R.drawable.smiley_01_happy_small, R.drawable.smiley_01_happy_small, R.drawable.smiley_02_sad_small, R.drawable.smiley_02_sad_small, R.drawable.smiley_03_wink_small, R.drawable.smiley_03_wink_small, R.drawable.smiley_03_wink_small, R.drawable.smiley_03_wink_small,
        R.drawable.smiley_04_grin_small, R.drawable.smiley_04_grin_small, R.drawable.smiley_04_grin_small, R.drawable.smiley_04_grin_small, R.drawable.smiley_04_grin_small, R.drawable.smiley_04_grin_small, R.drawable.smiley_04_grin_small, R.drawable.smiley_04_grin_small,
        R.drawable.smiley_05_confused_small, R.drawable.smiley_05_confused_small, R.drawable.smiley_06_blushed_small, R.drawable.smiley_06_blushed_small, R.drawable.smiley_06_blushed_small, R.drawable.smiley_06_blushed_small, R.drawable.smiley_06_blushed_small, R.drawable.smiley_06_blushed_small,
        R.drawable.smiley_07_tongue_small, R.drawable.smiley_07_tongue_small, R.drawable.smiley_07_tongue_small, R.drawable.smiley_07_tongue_small, R.drawable.smiley_07_tongue_small, R.drawable.smiley_07_tongue_small, R.drawable.smiley_07_tongue_small, R.drawable.smiley_07_tongue_small,
        R.drawable.smiley_08_kiss_small, R.drawable.smiley_08_kiss_small, R.drawable.smiley_09_shocked_small, R.drawable.smiley_09_shocked_small, R.drawable.smiley_09_shocked_small, R.drawable.smiley_09_shocked_small, R.drawable.smiley_10_angry_small, R.drawable.smiley_10_angry_small,
        R.drawable.smiley_10_angry_small, R.drawable.smiley_10_angry_small, R.drawable.smiley_10_angry_small, R.drawable.smiley_10_angry_small, R.drawable.smiley_10_angry_small, R.drawable.smiley_10_angry_small, R.drawable.smiley_11_cool_small, R.drawable.smiley_11_cool_small,
        R.drawable.smiley_11_cool_small, R.drawable.smiley_11_cool_small, R.drawable.smiley_11_cool_small, R.drawable.smiley_11_cool_small, R.drawable.smiley_12_worried_small, R.drawable.smiley_12_worried_small, R.drawable.smiley_12_worried_small, R.drawable.smiley_12_worried_small,
        R.drawable.smiley_12_worried_small, R.drawable.smiley_13_devilish_small, R.drawable.smiley_13_devilish_small, R.drawable.smiley_13_devilish_small, R.drawable.smiley_13_devilish_small, R.drawable.smiley_14_crying_small, R.drawable.smiley_14_crying_small, R.drawable.smiley_14_crying_small,
        R.drawable.smiley_14_crying_small, R.drawable.smiley_14_crying_small, R.drawable.smiley_14_crying_small, R.drawable.smiley_14_crying_small, R.drawable.smiley_14_crying_small, R.drawable.smiley_15_laughing_small, R.drawable.smiley_15_laughing_small, R.drawable.smiley_15_laughing_small,
        R.drawable.smiley_15_laughing_small, R.drawable.smiley_16_disappointed_small, R.drawable.smiley_16_disappointed_small, R.drawable.smiley_16_disappointed_small, R.drawable.smiley_16_disappointed_small, R.drawable.smiley_17_angel_small, R.drawable.smiley_17_angel_small, R.drawable.smiley_17_angel_small,
        R.drawable.smiley_17_angel_small, R.drawable.smiley_18_nerd_small, R.drawable.smiley_18_nerd_small, R.drawable.smiley_19_sleepy_small, R.drawable.smiley_19_sleepy_small, R.drawable.smiley_19_sleepy_small, R.drawable.smiley_19_sleepy_small, R.drawable.smiley_20_rolling_eyes_small,
        R.drawable.smiley_20_rolling_eyes_small, R.drawable.smiley_20_rolling_eyes_small, R.drawable.smiley_20_rolling_eyes_small, R.drawable.smiley_21_sick_small, R.drawable.smiley_21_sick_small, R.drawable.smiley_21_sick_small, R.drawable.smiley_21_sick_small, R.drawable.smiley_22_no_speak_small,
        R.drawable.smiley_22_no_speak_small, R.drawable.smiley_22_no_speak_small, R.drawable.smiley_22_no_speak_small, R.drawable.smiley_23_thinking_small, R.drawable.smiley_23_thinking_small, R.drawable.smiley_24_sarcastic_small, R.drawable.smiley_24_sarcastic_small, R.drawable.smiley_24_sarcastic_small,
        R.drawable.smiley_24_sarcastic_small, R.drawable.smiley_25_rose_small, R.drawable.smiley_26_coffee_small, R.drawable.smiley_27_coctail_small, R.drawable.smiley_28_idea_small, R.drawable.smiley_28_idea_small, R.drawable.smiley_29_love_small, R.drawable.smiley_29_love_small, R.drawable.smiley_30_beer_small,
        R.drawable.smiley_30_beer_small, R.drawable.smiley_31_broken_heart_small, R.drawable.smiley_31_broken_heart_small, R.drawable.smiley_31_broken_heart_small, R.drawable.smiley_32_rock_on_small, R.drawable.smiley_33_pirate_small, R.drawable.smiley_34_silly_small, R.drawable.smiley_35_applause_small,
        R.drawable.smiley_36_penguin_small, R.drawable.smiley_37_music_note_small, R.drawable.smiley_38_star_small, R.drawable.smiley_39_clock_small, R.drawable.smiley_39_clock_small, R.drawable.smiley_40_pizza_small, R.drawable.smiley_40_pizza_small, R.drawable.smiley_41_money_small,
        R.drawable.smiley_41_money_small, R.drawable.smiley_42_sheep_small, R.drawable.smiley_42_sheep_small, R.drawable.smiley_43_pig_small, R.drawable.smiley_44_sun_small, R.drawable.smiley_45_rain_cloud_small, R.drawable.smiley_45_rain_cloud_small, R.drawable.smiley_46_umbrella_small,
        R.drawable.smiley_46_umbrella_small, R.drawable.smiley_47_aeroplane_small, R.drawable.smiley_47_aeroplane_small, R.drawable.smiley_48_birthday_cake_small, R.drawable.smiley_49_party_small, R.drawable.smiley_50_film_small, R.drawable.smiley_51_gift_small, R.drawable.smiley_51_gift_small,
        R.drawable.smiley_52_email_small, R.drawable.smiley_52_email_small, R.drawable.smiley_53_phone_small, R.drawable.smiley_53_phone_small, R.drawable.smiley_54_wave_small, R.drawable.smiley_55_big_hug_small
    };



    /**
     * Trie of every smiley text for this instance. Each text goes in with an empty string as its
     * value.
     */
    private final TrieNode smileys = new TrieNode();

    /**
     * Rebuilds the trie and refills the shared maps. The text array must be no longer than either
     * icon array, because index i is read from all three; a longer text list throws
     * ArrayIndexOutOfBoundsException partway through the loop. If a text appears twice, the later
     * index's icons win in both maps.
     */
    public Smileys(Context context) {
        // Reads the texts through the given context's resources. showSmileyDialog reads the same
        // array, so the constructor and the dialog always see one list.
        String[] smilies = context.getResources().getStringArray(R.array.default_smiley_texts);
        int[] smileyResIds = DEFAULT_SMILEY_RES_IDS;
        int[] smallSmileyResIds = SMALL_SMILEY_RES_IDS;

        for (int i = 0; i < smilies.length; i++) {
            // Adds the text to the trie that getSmileys hands out. The per-instance trie and the
            // static maps are filled in the same pass, so they hold the same keys.
            TrieNode.addToTrie(smileys, smilies[i], "");
            mSmileyToRes.put(smilies[i],smileyResIds[i]);
            mSmallSmileyToRes.put(smilies[i],smallSmileyResIds[i]);

        }
    }

    /**
     * Looks up the small-icon map only. An unknown text yields -1 instead of a resource ID, so
     * callers must check for -1 before using the value. For example, a code missing from
     * default_smiley_texts gives -1.
     */
    public int getSmileyRes(String smiley){
        Integer i = mSmallSmileyToRes.get(smiley);
        return (i == null) ? -1 : i;
    }

    /**
     * This resource set supplies smileys only. getSchemes, getDomainSuffixes and getAcronyms all
     * return null.
     */
    @Override
    public Set<String> getSchemes() {
        return null;
    }

    @Override
    public TrieNode getDomainSuffixes() {
        return null;
    }

    /**
     * Returns the instance's own trie rather than a copy.
     */
    @Override
    public TrieNode getSmileys() {
        return smileys;
    }

    @Override
    public TrieNode getAcronyms() {
        return null;
    }

    /**
     * Shows a picker of the distinct large icons. A tap inserts that icon's first listed text code
     * plus a space into textEdit and closes the dialog. The texts array must be at least as long
     * as icons, since both are indexed by the same i. Each call builds a new dialog and replaces
     * the shared reference.
     */
    public static void showSmileyDialog(final Context context, final EditText textEdit, Resources resources){
        int[] icons = DEFAULT_SMILEY_RES_IDS;
        // Uses the resources argument, not the context, for the texts. The context is used only
        // for inflating and building the dialog.
        String[] texts = resources.getStringArray(DEFAULT_SMILEY_TEXTS);

        int N = icons.length;
        List<Map<String, ?>> entries = new ArrayList<Map<String, ?>>();

        // Keeps an icon index only if no earlier index has the same drawable, so the first text
        // listed for each picture is the one offered. For example, indices 0 and 1 both hold the
        // happy icon: entry 0 is kept with texts[0], and entry 1 is dropped. The inner scan makes
        // this quadratic in the array length.
        for (int i = 0; i < N; i++) {
            // We might have different ASCII for the same icon, skip it if
            // the icon is already there
            boolean found = false;

            for (int j = 0; j < i; j++) {
                if (icons[i] == icons[j]) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                HashMap<String, Object> entry = new HashMap<String, Object>();

                // "icon" holds the Integer drawable ID and "text" the String code. The click
                // handler reads "text" back by this key and casts it to String.
                entry.put("icon", icons[i]);
                entry.put("text", texts[i]);

                entries.add(entry);
            }
        }
        LayoutInflater li = LayoutInflater.from(context);

        // Inflated without a parent; setView below attaches the layout to the dialog.
        View layout = li.inflate(R.layout.utils_smiley_dialog, null);
        final GridView gridview = (GridView) layout.findViewById(R.id.smiley_view);

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        // With cancelable set and touch-outside cancel set below, the back key or a tap outside
        // closes the dialog without inserting anything.
        b.setCancelable(true);

        b.setView(layout);

        // Stored in the shared field before the listener is attached. The listener's dismiss call
        // and dismissSmileyDialog both reach the dialog through this field.
        dialog = b.create();
        dialog.setCanceledOnTouchOutside(true);

        // The adapter gets the filtered entries in their original order. Grid positions therefore
        // follow the order of first appearance in the icon array.
        SmileyAdapter adapter = new SmileyAdapter(context, entries);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> item = (HashMap<String, Object>) gridview.getAdapter().getItem(position);
                // When nothing is selected this is the cursor position. When text is selected, the
                // code goes before the selection and the selected text is kept.
                int cursor = textEdit.getSelectionStart();

                // The trailing space separates the inserted code from the text that follows it.
                textEdit.getText().insert(cursor, (String) item.get("text")+" ");

                // Dismisses through the static field, that is, the dialog last created by
                // showSmileyDialog.
                dialog.dismiss();
            }
        });

        // Returns right after showing; insertion happens later, only when the user taps a cell.
        dialog.show();

    }

    /**
     * Does nothing before any dialog has been created. After that, it dismisses the last dialog
     * created, whether or not it is still showing.
     */
    public static void dismissSmileyDialog(){
        if(dialog != null) dialog.dismiss();
    }
}
