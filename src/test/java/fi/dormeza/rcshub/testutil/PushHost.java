package fi.dormeza.rcshub.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gsf.GooglePushService;
import com.neusoft.mnslib.c2dm.C2DMManager;
import com.neusoft.mnslib.c2dm.C2DMService;
import com.neusoft.mnslib.ui.MNSNotificationDisplayer;

import fi.dormeza.rcshub.Config;
import fi.dormeza.rcshub.mns.MnsService;
import fi.dormeza.rcshub.provider.settings.RcsSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import mnsserver.MnsPushServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

/**
 * The device's part for push notifications under Robolectric: runs the MNS server stand-in (HTTPS on
 * 127.0.0.1:8443, reached as push.example through the JVM's hosts file) and starts the services the app asks
 * for as Android would: intents for package com.google.android.gsf go to Google's push service stand-in,
 * C2DMService and MnsService are created and given their start commands, and destroyed once they stop
 * themselves. Other started services are kept for the test to look at.
 */
public final class PushHost {

    private static MnsPushServer sServer;
    private static final Map<Class<?>, ServiceController<? extends Service>> sRunning =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    private static final Map<Class<?>, Integer> sLastStartId = new HashMap<Class<?>, Integer>();
    private static final List<Intent> sOtherServices = new ArrayList<Intent>();
    private static final List<Throwable> sCrashes = new ArrayList<Throwable>();
    private static int sStartId;
    private static Thread.UncaughtExceptionHandler sAppCrashHandler;

    private PushHost() {
    }

    /**
     * To call first in a test (the app is created by then): a fresh push service and empty server.
     */
    public static MnsPushServer start() throws Exception {
        if (sServer == null) {
            sServer = new MnsPushServer(Config.VILKEAPPSECRET);
            sServer.start(new InetSocketAddress("127.0.0.1", 8443),
                    PushHost.class.getResourceAsStream("/push/mns-server.p12"), "changeit".toCharArray());
        }
        sServer.clear();
        GooglePushService.reset();
        sRunning.clear();
        sLastStartId.clear();
        sOtherServices.clear();
        sCrashes.clear();
        adoptProcess(RuntimeEnvironment.getApplication());
        // The alarm service fires alarms as the clock moves
        ShadowAlarmManager.setAutoSchedule(true);
        // Every device has an ANDROID_ID (Robolectric has none)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "3f1c5a9e7b2d4c60");
        // A crash of the app's threads ends its process on a device; here it is kept for the test.
        sAppCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                synchronized (sCrashes) {
                    sCrashes.add(e);
                }
            }
        });
        return sServer;
    }

    /**
     * To call last in a test: stops the push services.
     */
    public static void stop() throws Exception {
        for (ServiceController<? extends Service> c : sRunning.values()) {
            c.destroy();
        }
        sRunning.clear();
        ShadowAlarmManager.setAutoSchedule(false);
        Thread.setDefaultUncaughtExceptionHandler(sAppCrashHandler);
    }

    /** Services started that are not push services (e.g. the RCS core service) */
    public static List<Intent> otherServices() {
        return sOtherServices;
    }

    public static List<Throwable> crashes() {
        synchronized (sCrashes) {
            return new ArrayList<Throwable>(sCrashes);
        }
    }

    /**
     * The user's IMS name becomes known (as after provisioning): the push glue registers the device with the
     * push service and the server.
     */
    public static void registerUser(String user) throws Exception {
        pump();
        RcsSettings.getInstance().setUserProfileImsUserName(user);
        advance(10000);
        runUntil("registration of " + user, () -> sServer.registrationOf(user) != null
                && sServer.registrationOf(user).registrationId.equals(C2DMManager.getRegistrationId()));
    }

    /**
     * Waits for the push pop-up the app starts and shows it (the activity manager's part).
     */
    public static MNSNotificationDisplayer nextPopUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        runUntil("the push pop-up", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && MNSNotificationDisplayer.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        MNSNotificationDisplayer popUp = Robolectric.buildActivity(MNSNotificationDisplayer.class, started[0])
                .setup().get();
        pump();
        return popUp;
    }

    /**
     * Runs the main looper and the started services until the condition holds (at most 10 s of real time).
     */
    public static void runUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; crashes: " + crashes());
            }
            Thread.sleep(20);
        }
    }

    /**
     * Runs what is due on the main looper and hands the started services their intents.
     */
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            stopSelfStopped();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (GooglePushService.PACKAGE.equals(intent.getPackage())) {
                startCommand(GooglePushService.class, intent);
            } else if (intent.getComponent() != null
                    && C2DMService.class.getName().equals(intent.getComponent().getClassName())) {
                startCommand(C2DMService.class, intent);
            } else if (intent.getComponent() != null
                    && MnsService.class.getName().equals(intent.getComponent().getClassName())) {
                startCommand(MnsService.class, intent);
            } else {
                sOtherServices.add(intent);
            }
        }
    }

    /**
     * Lets time pass on the main looper (delayed tasks, alarms), handing out started services.
     */
    public static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        pump();
    }

    private static void startCommand(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> c = sRunning.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls, intent).create();
            sRunning.put(cls, c);
        }
        int startId = ++sStartId;
        sLastStartId.put(cls, startId);
        c.withIntent(intent).startCommand(0, startId);
    }

    /** A service that stopped itself (after its last start, for stopSelf(startId)) is destroyed */
    private static void stopSelfStopped() {
        for (Class<?> cls : new ArrayList<Class<?>>(sRunning.keySet())) {
            ServiceController<? extends Service> c = sRunning.get(cls);
            ShadowService s = shadowOf(c.get());
            if (s.isStoppedBySelf() && (s.getStopSelfId() == 0 || s.getStopSelfId() == sLastStartId.get(cls))) {
                c.destroy();
                sRunning.remove(cls);
            }
        }
    }

    /**
     * The push library keeps its preferences in a static container set up once per process: point it at this
     * test's application when an earlier test had set it up.
     */
    private static void adoptProcess(Context app) throws Exception {
        Class<?> cls = Class.forName("com.neusoft.mnslib.c2dm.C2DMPrefsContainer");
        Method shared = cls.getDeclaredMethod("shared");
        shared.setAccessible(true);
        Object container = shared.invoke(null);
        Field prefs = cls.getDeclaredField("mPrefs");
        prefs.setAccessible(true);
        if (prefs.get(container) != null) {
            prefs.set(container, app.getSharedPreferences("com.neusoft.mns.c2dm", Context.MODE_PRIVATE));
        }
    }
}
