/*
 * Checks that values written through the RcsSettings singleton are kept in the settings content
 * provider rather than only in the object. setUp registers the provider, drops any earlier
 * singleton and creates a fresh one. Each test then writes through that instance and reads back in
 * one of three ways: through a second instance, through a raw provider query, or through the same
 * instance after a reset.
 */
package fi.dormeza.rcshub.provider.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import fi.dormeza.rcshub.provider.StoreTestUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Settings live in the settings provider: a new RcsSettings instance and the receivers that query
 * the provider directly see what was written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RcsSettingsTest {

    /**
     * The Robolectric application context. createInstance binds the settings to it, and the raw
     * cursor query goes through its content resolver.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The provider is registered before the instance is created, so the settings created below
        // and the query in the first test both reach it under RcsSettingsData.AUTHORITY.
        Robolectric.buildContentProvider(RcsSettingsProvider.class).create(RcsSettingsData.AUTHORITY);
        // Dropping the singleton means each test starts from an instance created in this test's
        // environment, not one left over from an earlier test.
        StoreTestUtils.dropInstance(RcsSettings.class);
        RcsSettings.createInstance(context);
    }

    @Test
    public void valuesSurviveANewInstanceAndAreReadableFromTheProvider() throws Exception {
        RcsSettings settings = RcsSettings.getInstance();
        // defaults of a first start
        assertTrue(settings.isFirstStart());
        assertFalse(settings.isUserProfileConfigured());
        assertEquals("", settings.getUserProfileImsUserName());

        settings.setFirstStart(false);
        settings.setUserProfileImsUserName("+358401234567");
        settings.setProvisioningState(11);
        // The null in the middle is not kept: after reloading, the test expects two codecs with
        // "amr" at index 1.
        settings.setVoIPCodecs(new String[] { "silk", null, "amr" });
        // Raw key writes count too: the false written here makes isVoipSessionSupported false, and
        // a key with no typed accessor is still stored and read back.
        settings.writeParameter("VoipEnabled", RcsSettingsData.FALSE);
        settings.writeParameter("SomeNewKey", "value");

        StoreTestUtils.dropInstance(RcsSettings.class);
        RcsSettings.createInstance(context);
        RcsSettings again = RcsSettings.getInstance();
        assertTrue(again != settings);
        assertFalse(again.isFirstStart());
        // Setting only the IMS user name is enough for the profile to count as configured.
        assertTrue(again.isUserProfileConfigured());
        assertEquals(11, again.getProvisioningState());
        assertEquals(2, again.getVoIPCodecs().length);
        assertEquals("amr", again.getVoIPCodecs()[1]);
        assertFalse(again.isVoipSessionSupported());
        assertEquals("false", again.readParameter("VoipEnabled"));
        assertEquals("value", again.readParameter("SomeNewKey"));
        assertNull(again.readParameter("NoSuchKey"));

        // what RCSeBootReceiver and PowerConnectorObserver read: the value in column 2
        Cursor c = context.getContentResolver().query(RcsSettingsData.CONTENT_URI, null, "key=?",
                new String[] { "ImsUsername" }, null);
        assertTrue(c.moveToFirst());
        // Readers that query the provider directly take the value by column position, so the value
        // must stay in column 2.
        assertEquals("+358401234567", c.getString(2));
        c.close();
    }

    @Test
    public void resetUserProfileForgetsTheIdentityOnly() {
        RcsSettings settings = RcsSettings.getInstance();
        settings.setUserProfileImsUserName("+358401234567");
        settings.setUserProfileImsPassword("secret");
        settings.setCountryCode("+46");

        // The reset clears the user name and password but must leave the country code as it was.
        settings.resetUserProfile();

        assertFalse(settings.isUserProfileConfigured());
        assertEquals("", settings.getUserProfileImsPassword());
        assertEquals("+46", settings.getCountryCode());
    }
}
