/*
 * Validates a configuration: the server address must parse as a URL, and each listed UI resource
 * name must resolve to a nonzero id. checkConfiguration first stores the configuration in a static
 * field, because handleFailure reads the strictness from it. It then runs the URL check followed
 * by the resource checks. Every problem goes through handleFailure: PASS ignores it, WARN logs it
 * and continues, and FAIL throws ImproperlyConfiguredException at the first problem, so later
 * checks never run.
 */
package com.neusoft.mnslib.util;

import android.content.Context;

import com.neusoft.mnslib.ImproperlyConfiguredException;
import com.neusoft.mnslib.annotation.MNSConfiguration;

import java.net.MalformedURLException;
import java.net.URL;

public final class ConfigurationChecker {
    private static final String LOG_TAG = ConfigurationChecker.class.getSimpleName();
    /**
     * Set on every checkConfiguration call and read by handleFailure, so it must be set before any
     * check runs.
     */
    private static MNSConfiguration mConf;

    public static enum STRICTNESS { PASS, WARN, FAIL }

    public static void checkConfiguration(MNSConfiguration conf, Context mContext) {
        mConf = conf;
        checkUrls();
        checkUiResources(mContext);
    }

    /**
     * checkUrls and checkResource call this without declaring the exception, so
     * ImproperlyConfiguredException must be unchecked.
     */
    private static void handleFailure(String msg) throws ImproperlyConfiguredException {
        // configCheckStrictness must not return null, since equals is called on the result.
        STRICTNESS level = mConf.configCheckStrictness();

        if(!level.equals(STRICTNESS.PASS)) {
            if(!level.equals(STRICTNESS.WARN)) {
                // Reached only for FAIL, the one level that is neither PASS nor WARN.
                throw new ImproperlyConfiguredException(msg);
            }
            else {
                MNSLog.w(LOG_TAG, msg);
            }
        }
    }

    private static void checkUrls() {
        try {
            // The URL is only parsed, nothing connects. An address with no scheme or an unknown
            // protocol throws MalformedURLException.
            new URL(mConf.serverAddress());
        }
        catch (MalformedURLException e) {
            handleFailure("Configured server address is malformed: " + e.getMessage());
        }
    }
    private static void checkResource(Context context, String resourceName) {
        int id = getResourceId(context, resourceName);
        // An id of 0 is treated as a missing resource.
        if(id == 0) {
            handleFailure("Found a missing resource: R." + resourceName + ", built-in notification UI most likely will not work unless this is fixed");
        }
    }
    private static void checkUiResources(Context context) {
        // The header layout is listed twice, so under WARN a missing header produces two warnings.
        String[] layoutResources = new String[]{
                "layout.mns_notification_header",
                "layout.mns_notification_header",
                "layout.mns_notification_image_area",
                "layout.mns_notification_type_basic",
                "layout.mns_notification_type_calendar_event",
                "layout.mns_notification_type_custom_action",
                "layout.mns_notification_type_poll",
                "layout.mns_notification_type_survey"
        };
        // Groups are checked in order: layouts, drawables, animations, colors, strings, then
        // styles. Under FAIL the first missing name ends the whole check.
        for(String res : layoutResources) {
            checkResource(context, res);
        }
        String[] drawableResources = new String[]{
                "drawable.mns_notification_bg_button_area",
                "drawable.mns_notification_bg_calendar",
                "drawable.mns_notification_bg_coupon_top_decoration",
                "drawable.mns_notification_bg_image_area",
                "drawable.mns_notification_bg_text_area",
                "drawable.mns_notification_bg_title",
                "drawable.mns_notification_bg",
                "drawable.mns_notification_button_accept_disabled",
                "drawable.mns_notification_button_accept_enabled",
                "drawable.mns_notification_button_accept_pressed",
                "drawable.mns_notification_button_close_enabled",
                "drawable.mns_notification_button_close_pressed",
                "drawable.mns_notification_button_no_disabled",
                "drawable.mns_notification_button_no_enabled",
                "drawable.mns_notification_button_no_pressed",
                "drawable.mns_notification_button_reject_disabled",
                "drawable.mns_notification_button_reject_enabled",
                "drawable.mns_notification_button_reject_pressed",
                "drawable.mns_notification_button_yes_disabled",
                "drawable.mns_notification_button_yes_enabled",
                "drawable.mns_notification_button_yes_pressed",
                "drawable.mns_notification_coupon_bottom_left_corner_decoration",
                "drawable.mns_notification_coupon_top_right_corner_decoration",
                "drawable.mns_notification_star_disabled",
                "drawable.mns_notification_star_enabled",
                "drawable.mns_notification_accept_selector",
                "drawable.mns_notification_close_selector",
                "drawable.mns_notification_no_selector",
                "drawable.mns_notification_reject_selector",
                "drawable.mns_notification_yes_selector",
                "drawable.mns_notification_rating_bar"
        };
        for(String res : drawableResources) {
            checkResource(context, res);
        }
        String[] animationResources = new String[] {
                "anim.mns_notification_flip_in",
                "anim.mns_notification_flip_out"
        };
        for(String res : animationResources) {
            checkResource(context, res);
        }
        String[] colorResources = new String[] {
                "color.mns_notif_text_area_title_color",
                "color.mns_notif_calendar_title_text_color",
                "color.mns_notif_coupon_hint_text_color"
        };
        for(String res : colorResources) {
            checkResource(context, res);
        }
        String[] stringResources = new String[] {
                "string.mns_notif_coupon_hint",
                "string.mns_notif_feedback_ok",
                "string.mns_notif_pick_calendar",
                "string.mns_notif_no_calendars_found",
                "string.mns_notif_event_added_ok",
                "string.mns_notif_event_added_nok",
                "string.mns_notif_coupon_saved_ok",
                "string.mns_notif_coupon_saved_nok",
                "string.mns_notif_button_text_yes",
                "string.mns_notif_button_text_no",
                "string.mns_notif_button_text_submit",
                "string.mns_notif_button_text_save",
                "string.mns_notif_button_text_ignore",
                "string.mns_notif_content_descr_image_area",
                "string.mns_notif_content_descr_button_close",
                "string.mns_notif_content_descr_custom_accept",
                "string.mns_notif_content_descr_custom_reject"
        };
        for(String res : stringResources) {
            checkResource(context, res);
        }
        String[] styles = new String[] {
            "style.MNSRatingBar",
            "style.MNSNotificationDialogTheme"
        };
        for(String res : styles) {
            checkResource(context, res);
        }
    }
    /**
     * Delegates to ResourceId.get, which takes names in "type.name" form, as in the lists above.
     */
    private static int getResourceId(final Context context, final String resourceName) {
        return ResourceId.get(context, resourceName);
    }

}
