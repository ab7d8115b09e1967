/*
 * Dialog click handler that closes the given splash activity whatever button was pressed, ignoring
 * the dialog and button index.
 */
package fi.dormeza.rcshub.application;

import android.content.DialogInterface;

class FinishActivityOnClickListener implements DialogInterface.OnClickListener {
	final SplashActivity activity;

	FinishActivityOnClickListener(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
