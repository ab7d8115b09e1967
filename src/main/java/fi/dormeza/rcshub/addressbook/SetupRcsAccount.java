/*
 * Creates the RCS account as soon as this screen opens, and, when started with extras, hands the
 * account name and type back to the waiting authenticator response and launches the RCS service
 * before finishing.
 */
package fi.dormeza.rcshub.addressbook;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.service.LauncherUtils;

public class SetupRcsAccount extends AccountAuthenticatorActivity{
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		AuthenticationService.createRcsAccount(this,getString(R.string.rcs_core_account_username),true);
		
		Bundle extras = getIntent().getExtras();
		// The account is created even without extras, but only then is the result returned and the
		// service started.
		if (extras != null) {
			AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
			Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, getString(R.string.rcs_core_account_username));
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, "fi.dormeza.rcshub");
			response.onResult(result);
			LauncherUtils.launchRcsService(getApplicationContext(), false);
		}
		finish();
	}
}
