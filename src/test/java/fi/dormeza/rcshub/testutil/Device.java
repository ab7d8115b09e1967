package fi.dormeza.rcshub.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.neusoft.mnslib.MNSNotifier;

import devicestub.DeviceContactsProvider;
import devicestub.DeviceMediaProvider;
import fi.dormeza.rcshub.platform.AndroidFactory;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.provider.messaging.RichMessagingProvider;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.provider.settings.RcsSettingsProvider;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.service.api.client.capability.ICapabilityApi;
import fi.dormeza.rcshub.service.api.client.ipcall.IIPCallApi;
import fi.dormeza.rcshub.service.api.client.messaging.IMessagingApi;
import fi.dormeza.rcshub.service.api.client.presence.IPresenceApi;
import fi.dormeza.rcshub.service.api.client.richcall.IRichCallApi;
import fi.dormeza.rcshub.service.api.client.terms.ITermsApi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Does the device's part in tests, what Android does on a phone and Robolectric leaves out: starts
 * the core service when the app asks for it and lets the client APIs bind it, keeps the list of
 * running services, registers the content providers, and resets the static state a new process
 * would not have.
 */
public class Device {

    /**
     * Interfaces the client APIs bind the core service with (the bind action)
     */
    private static final String[] ENGINE_INTERFACES = { ICapabilityApi.class.getName(),
            IPresenceApi.class.getName(), ITermsApi.class.getName(), IMessagingApi.class.getName(),
            IIPCallApi.class.getName(), IRichCallApi.class.getName() };

    /**
     * Registers the app's settings and message history providers and creates the stores over
     * them, as the app's start does; the stores of an earlier test are dropped first.
     */
    public static void installStores(Context context) throws Exception {
        Robolectric.buildContentProvider(RcsSettingsProvider.class).create(RcsSettingsData.AUTHORITY);
        Robolectric.buildContentProvider(RichMessagingProvider.class).create(RichMessagingData.AUTHORITY);
        dropInstance(RcsSettings.class);
        dropInstance(RichMessaging.class);
        dropInstance(ContactsManager.class);
        AndroidFactory.setApplicationContext(context.getApplicationContext());
        RcsSettings.createInstance(context);
        RichMessaging.createInstance(context);
        ContactsManager.createInstance(context);
    }

    private static void dropInstance(Class<?> storeClass) throws Exception {
        Field field = storeClass.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Registers the device's contacts provider (authority com.android.contacts).
     */
    public static DeviceContactsProvider installContactsProvider(Context context) {
        DeviceContactsProvider provider = DeviceContactsProvider.attach(context);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
        return provider;
    }

    /**
     * Registers the device's media provider (authority media), with which a camera gets its
     * output file.
     */
    public static void installMediaProvider(Context context) {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, DeviceMediaProvider.attach(context));
    }

    /**
     * The push library may be initialized once per process; a test run keeps the library's
     * static state from one application start to the next. Call it after each test whose
     * application initializes the library.
     */
    public static void resetPushLibrary() throws Exception {
        Field field = MNSNotifier.class.getDeclaredField("mContext");
        field.setAccessible(true);
        field.set(MNSNotifier.shared(), null);
    }

    /**
     * Starts the core service if the app has asked for it (startService), as Android would.
     * Other start requests of the app are passed over.
     *
     * @return the started core service, or null when the app did not ask for it
     */
    public static ServiceController<RcsCoreService> startRequestedEngine(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component != null && LauncherUtils.CORE_SERVICE_CLASS.equals(component.getClassName())) {
                return startEngine(app, intent);
            }
        }
        return null;
    }

    /**
     * Starts the core service with the start intent, makes it reachable by the client APIs'
     * bindService and lists it among the running services.
     */
    public static ServiceController<RcsCoreService> startEngine(Application app, Intent intent) {
        ServiceController<RcsCoreService> controller = Robolectric.buildService(RcsCoreService.class, intent).create();
        RcsCoreService service = controller.get();
        ComponentName component = new ComponentName(app.getPackageName(), LauncherUtils.CORE_SERVICE_CLASS);
        for (String name : ENGINE_INTERFACES) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(name).setComponent(component), component, service.onBind(new Intent(name)));
        }
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = component;
        ArrayList<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
        running.add(info);
        shadowOf((ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        controller.startCommand(0, 0);
        idle();
        return controller;
    }

    /**
     * Stops the core service, as stopService would.
     */
    public static void stopEngine(Application app, ServiceController<? extends Service> controller) {
        controller.destroy();
        shadowOf((ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(
                Collections.<ActivityManager.RunningServiceInfo>emptyList());
        idle();
    }

    /**
     * Starts one of the app's own services, as Android would on the app's startService, and lets
     * the app's bindService with an explicit intent reach its binder.
     */
    public static <T extends Service> ServiceController<T> startAppService(Application app, Class<T> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                controller.get().onBind(intent));
        controller.startCommand(0, 0);
        return controller;
    }

    /**
     * Empties the contact lists the app keeps in static fields, as a new process would have them.
     */
    public static void resetContactLists() throws Exception {
        String[][] lists = { { "fi.dormeza.rcshub.application.ContactListService", "mContactItems",
                "mFavoriteItems", "mSimContactItems", "mNeusoftContacts", "mCustomContacts" },
                { "fi.dormeza.rcshub.application.ContactsListFragment", "mContactItems",
                        "mInitialSiltaContactItems" },
                { "fi.dormeza.rcshub.application.FavoritesListFragment", "mHomeItems" },
                { "fi.dormeza.rcshub.chat.ChatUtils", "mRecentContacts" } };
        for (String[] list : lists) {
            Class<?> owner = Class.forName(list[0]);
            for (int i = 1; i < list.length; i++) {
                Field field = owner.getDeclaredField(list[i]);
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof java.util.Collection) {
                    ((java.util.Collection<?>)value).clear();
                } else {
                    ((java.util.Map<?, ?>)value).clear();
                }
            }
        }
        Field base = Class.forName("fi.dormeza.rcshub.application.BaseActivity").getDeclaredField("mContactList");
        base.setAccessible(true);
        base.set(null, null);
    }

    /**
     * Empties the chat sessions, drafts and open chat screens the app keeps in static fields, as a
     * new process would have them.
     */
    public static void resetChatSessions() throws Exception {
        for (String name : new String[] { "mSessionHandlers", "mSessionHandlersWithContact",
                "mOneToOneDrafMessages", "mGroupChatDrafMessages", "mActiveChatSessions" }) {
            Field field = Class.forName("fi.dormeza.rcshub.contactsobserver.NotificationService").getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof java.util.Collection) {
                ((java.util.Collection<?>)value).clear();
            } else {
                ((java.util.Map<?, ?>)value).clear();
            }
        }
    }

    /**
     * Runs what waits on the main thread (broadcasts, posted events).
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
