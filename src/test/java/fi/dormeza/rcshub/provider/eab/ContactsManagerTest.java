/*
 * Checks the per-number RCS data that ContactsManager keeps, under Robolectric with a plain
 * Application. setUp registers a settings provider, drops both singletons and creates RcsSettings
 * and then ContactsManager again. Each test therefore works on objects over that test's own
 * provider. The tests cover three things: the defaults read for a number never written, one full
 * record (info, capabilities, presence and an IM block flag) written and read back, and the own
 * contact's presence while that contact is created and deleted.
 */
package fi.dormeza.rcshub.provider.eab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import fi.dormeza.rcshub.provider.StoreTestUtils;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.provider.settings.RcsSettingsProvider;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.presence.FavoriteLink;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Contacts' RCS data as the contact list, contact card and chat read it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactsManagerTest {
    /**
     * The only number the tests use. Nothing is written for it before a test, so the first test
     * sees it as unknown.
     */
    private static final String ALICE = "+358401111111";

    private final Context context = RuntimeEnvironment.getApplication();
    private ContactsManager cm;

    @Before
    public void setUp() throws Exception {
        // Gives RcsSettings a content provider under its authority in this test's fresh
        // Robolectric environment.
        Robolectric.buildContentProvider(RcsSettingsProvider.class).create(RcsSettingsData.AUTHORITY);
        // Both singletons are dropped before they are created again. Without this, a test would
        // get objects kept from an earlier test over an earlier provider.
        StoreTestUtils.dropInstance(RcsSettings.class);
        StoreTestUtils.dropInstance(ContactsManager.class);
        RcsSettings.createInstance(context);
        ContactsManager.createInstance(context);
        cm = ContactsManager.getInstance();
    }

    @Test
    public void unknownNumberHasNoCapabilitiesAndIsNotRcs() {
        // An unknown number gives null capabilities. getContactInfo still returns an object, with
        // NO_INFO status and no IM support, and the test calls its getters without a null check.
        assertNull(cm.getContactCapabilities(ALICE));
        ContactInfo info = cm.getContactInfo(ALICE);
        assertEquals(ContactInfo.NO_INFO, info.getRcsStatus());
        assertFalse(info.isRcsContact());
        assertFalse(info.getCapabilities().isImSessionSupported());
        assertFalse(cm.isRcsValidNumber(ALICE));
        assertFalse(cm.isImBlockedForContact(ALICE));
    }

    @Test
    public void capabilitiesPresenceAndBlockingAreKeptPerNumber() {
        // The record is only built in memory here. Nothing is stored until setContactInfo.
        ContactInfo info = new ContactInfo();
        info.setContact(ALICE);
        info.setRcsStatus(ContactInfo.RCS_ACTIVE);
        info.setRegistrationState(ContactInfo.REGISTRATION_STATUS_ONLINE);
        Capabilities caps = new Capabilities();
        caps.setImSessionSupport(true);
        caps.setFileTransferSupport(true);
        info.setCapabilities(caps);
        PresenceInfo presence = new PresenceInfo();
        presence.setPresenceStatus("open");
        presence.setFreetext("At work");
        presence.setFavoriteLink(new FavoriteLink("Home", "http://example.com"));
        info.setPresenceInfo(presence);
        // Info, capabilities and presence are stored in one call. The block flag is set separately
        // afterwards.
        cm.setContactInfo(info);
        cm.setImBlockedForContact(ALICE, true);

        ContactInfo stored = cm.getContactInfo(ALICE);
        assertTrue(stored.isRcsContact());
        assertEquals(ContactInfo.REGISTRATION_STATUS_ONLINE, stored.getRegistrationState());
        // The capabilities read back must be equal to the object that was written.
        assertEquals(caps, cm.getContactCapabilities(ALICE));
        assertEquals("At work", stored.getPresenceInfo().getFreetext());
        assertEquals("http://example.com", stored.getPresenceInfo().getFavoriteLink().getLink());
        // isNumberShared is true once a record with RCS_ACTIVE status has been stored for the
        // number.
        assertTrue(cm.isNumberShared(ALICE));
        assertTrue(cm.isImBlockedForContact(ALICE));
        // Lifting the block clears the flag again, and the number stays RCS-valid afterwards.
        cm.setImBlockedForContact(ALICE, false);
        assertFalse(cm.isImBlockedForContact(ALICE));
        assertTrue(cm.isRcsValidNumber(ALICE));
    }

    @Test
    public void ownPresenceExistsWhileTheOwnContactExists() {
        // The own contact is created first. Presence written for it reads back until
        // deleteMyContact.
        cm.createMyContact();
        PresenceInfo mine = new PresenceInfo();
        mine.setPresenceStatus("closed");
        mine.setFreetext("Busy today");
        cm.setMyPresenceInfo(mine);
        assertEquals("closed", cm.getMyPresenceInfo().getPresenceStatus());
        assertEquals("Busy today", cm.getMyPresenceInfo().getFreetext());

        cm.deleteMyContact();
        // After deletion getMyPresenceInfo still returns an object, but its free text is gone.
        assertNull(cm.getMyPresenceInfo().getFreetext());
    }
}
