/*
 * Dialog click handler that starts the stored intent through the splash activity, whose helper
 * swallows launch failures, and then finishes that activity either way.
 */
package fi.dormeza.rcshub.application;

import android.content.DialogInterface;
import android.content.Intent;

class StartActivityOnClickListener implements DialogInterface.OnClickListener {
	final SplashActivity activity;
	final Intent intent;

	StartActivityOnClickListener(SplashActivity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivityFromIntent(intent);
		activity.finish();
	}
}
