package fi.dormeza.rcshub.core.ims.network.gsm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This receive gets phone number of outging call by listening broadcast :  Intent.ACTION_NEW_OUTGOING_CALL
 */
public class OutgoingCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		String phoneNumber = 
			intent.getStringExtra(android.content.Intent.EXTRA_PHONE_NUMBER);

		CallManager.setRemoteParty(phoneNumber);
		
	}
}
