/*
 * Covers the flow that runs when someone adds this app's account type from the device's account
 * settings. The authenticator service is bound as the account manager would bind it, and its
 * addAccount result hands back an intent. That intent is then run as SetupRcsAccount, and the test
 * checks three outcomes: exactly one account of the type exists, the result bundle reaches the
 * response, and an engine start was requested. setUp seeds the MSISDN and sets provisioning as
 * done before the test. tearDown stops any engine that was started and resets the push library.
 */
package fi.dormeza.rcshub.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.testutil.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Adding the account from the device's account settings: the authenticator hands the account
 * manager SetupRcsAccount, which creates the account of type fi.dormeza.rcshub and launches the
 * engine.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null unless an engine start was found, so tearDown stops only an engine this test
     * started.
     */
    private ServiceController<RcsCoreService> engine;
    /**
     * Bundles passed to Response.onResult, in order; the test reads index 0 after each step.
     */
    private final List<Bundle> results = new ArrayList<Bundle>();

    @Before
    public void setUp() throws Exception {
        Device.installStores(app);
        RcsSettings.getInstance().setMsisdn("+358409999999");
        // The MSISDN and the provisioning flag are written before the account is added.
        RcsSettings.getInstance().writeParameter(RcsSettingsData.INITIAL_PROVISIONING_DONE, RcsSettingsData.TRUE);
    }

    @After
    public void tearDown() throws Exception {
        if (engine != null) {
            Device.stopEngine(app, engine);
        }
        Device.resetPushLibrary();
    }

    @Test
    public void addingTheAccountCreatesItAndLaunchesTheEngine() throws Exception {
        // what the account manager does when the user adds an account of the type (it holds the
        // permission the authenticator checks)
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // Binding with ACTION_AUTHENTICATOR_INTENT is how the account manager reaches an
        // authenticator; asInterface wraps the returned binder.
        ServiceController<AuthenticationService> service = Robolectric.buildService(AuthenticationService.class).create();
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // Passes a null auth token type and no required features, with an empty options bundle.
        authenticator.addAccount(new Response(), "fi.dormeza.rcshub", null, null, new Bundle());
        // addAccount's first result must carry the setup intent in KEY_INTENT.
        Intent setup = results.get(0).getParcelable(AccountManager.KEY_INTENT);
        // Cleared so that index 0 afterwards holds the result that SetupRcsAccount sends.
        results.clear();

        Robolectric.buildActivity(SetupRcsAccount.class, setup).setup();
        // Runs work that setup posted.
        Device.idle();

        String name = app.getString(R.string.rcs_core_account_username);
        Account[] accounts = AccountManager.get(app).getAccountsByType("fi.dormeza.rcshub");
        assertEquals(1, accounts.length);
        assertEquals(name, accounts[0].name);
        assertEquals(name, results.get(0).getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("fi.dormeza.rcshub", results.get(0).getString(AccountManager.KEY_ACCOUNT_TYPE));
        // Returns the controller of the engine that startup asked for; null would mean no start
        // was requested.
        engine = Device.startRequestedEngine(app);
        assertNotNull("the engine is launched", engine);
        assertTrue(RcsSettings.getInstance().isServiceRegistered());
    }

    /**
     * Only results are recorded. Continuations and errors are dropped, so a failed add shows up as
     * an empty results list at the next get(0).
     */
    private class Response extends IAccountAuthenticatorResponse.Stub {
        public void onResult(Bundle value) {
            results.add(value);
        }

        public void onRequestContinued() {
        }

        public void onError(int errorCode, String errorMessage) {
        }
    }
}
