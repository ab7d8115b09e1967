/*
 * Builds a survey notification in which the user picks 1 to 5 stars, and the feedback value stored
 * for that rating is sent to a feedback URL. build installs the survey layout, then calls the
 * parent build. It reads intent extras into the five-slot queryParams array and enables the send
 * button only while a rating is set. A click maps the rating to a slot, and handleSending passes
 * that value and the URL to sendFeedback in an AsyncTask, showing the info view on success.
 * getFields and getRegex pair ten field names with ten capture groups in the same order.
 */
package com.neusoft.mnslib.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RatingBar;

import com.neusoft.mnslib.util.MNSLog;

/**
 * Builder that builds survey type of notifications.
 *
 */
public class SurveyNotificationBuilder extends FeedbackNotificationBuilder {
    /**
     * One value per star count, at index stars - 1.
     */
    private String[] queryParams;

    SurveyNotificationBuilder() {
        super();
        queryParams = new String[5];
    }

    SurveyNotificationBuilder(Activity controller) {
        super(controller);
        queryParams = new String[5];
    }
    @Override
    protected void build() {
        // Set before super.build() and the view lookups below, so they run against the survey
        // layout.
        setContentView(getResourceIdByName("layout.mns_notification_type_survey"));
        super.build();
        final RatingBar bar = (RatingBar)findViewByName("id.mns_notif_survey_survey_area_rating");
        final FixedWidthTextView textView = (FixedWidthTextView)findViewByName("id.mns_notif_survey_survey_area_text");
        textView.setWidthFromResourceName(getController(), "drawable.mns_notification_bg_title", 40);

        final ImageButton sendButton = (ImageButton) findViewByName("id.mns_notif_survey_button_accept");
        // Stays disabled until a rating of at least 1 is chosen.
        sendButton.setEnabled(false);

        String tmpUrl = getIntent().getStringExtra("feedback_url");
        if(tmpUrl != null && !tmpUrl.startsWith("http://") && !tmpUrl.startsWith("https://")) {
            tmpUrl = "http://" + tmpUrl;
        }

        // Final copy, so the click listener can capture it.
        final String feedbackUrl = tmpUrl;

        setRatingValues();

        String textField = getIntent().getStringExtra("text");

        textView.setText(textField);

        bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(final RatingBar ratingBar, float rating,
                                        final boolean fromUser) {
                // Clearing the rating back to 0 disables sending again.
                sendButton.setEnabled(rating >= 1);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                bar.setEnabled(false);
                // Stars 1..5 map to index 0..4, and fractions are dropped (3.5 gives 2). Send is
                // disabled while the rating is below 1.
                handleSending(feedbackUrl, ((int)bar.getRating()) - 1);
            }
        });
    }
    private void handleSending(final String url, final int queryParamIndex) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Void... params) {
                try {
                    // Runs off the UI thread. Failures are logged and the info view is not shown.
                    String queryParam = queryParams[queryParamIndex];
                    sendFeedback(url, queryParam);
                    return true;
                }
                catch (Exception e) {
                    MNSLog.e(getClass().getSimpleName(), "Failed to send feedback!", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(final Boolean sent) {
                // On failure the rating bar stays disabled and nothing is shown to the user.
                if (sent) {
                    showInfoView();
                }
            }


        }.execute();
    }

    /**
     * A missing extra leaves null in its slot, and that null is passed to sendFeedback as-is.
     */
    private void setRatingValues() {
        queryParams[0] = getIntent().getStringExtra("feedback1");
        queryParams[1] = getIntent().getStringExtra("feedback2");
        queryParams[2] = getIntent().getStringExtra("feedback3");
        queryParams[3] = getIntent().getStringExtra("feedback4");
        queryParams[4] = getIntent().getStringExtra("feedback5");
    }
    @Override
    protected String[] getFields() {
        // Order matters: it matches the regex groups x, w, n2 to n6, r, i, o.
        return new String[]{
                "text",
                "feedback_url",
                "feedback1",
                "feedback2",
                "feedback3",
                "feedback4",
                "feedback5",
                "url",
                "img_url",
                "img_action",
        };
    }

    @Override
    protected String getRegex() {
        // Each lookahead starts from the front, so the tags may come in any order. The first seven
        // are required. The last three are wrapped in (?:...)?, so the match still succeeds
        // without them and their groups are empty. The greedy .* captures the last occurrence of a
        // repeated tag.
        return "^"
                + "(?=.*<x>(.+)</x>)"
                + "(?=.*<w>(.+)</w>)"
                + "(?=.*<n2>(.+)</n2>)"
                + "(?=.*<n3>(.+)</n3>)"
                + "(?=.*<n4>(.+)</n4>)"
                + "(?=.*<n5>(.+)</n5>)"
                + "(?=.*<n6>(.+)</n6>)"
                + "(?=(?:.*<r>(.+)</r>)?)"
                + "(?=(?:.*<i>(.+)</i>)?)"
                + "(?=(?:.*<o>(.+)</o>)?)"
                + ".*$";
    }
}
