package fi.dormeza.rcshub.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import fi.dormeza.rcshub.service.LauncherUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the system's part for the app's activities and services while the main looper runs, as
 * the activity manager does on a phone: starts the activities the app starts (a new instance, or
 * the new intent to the one on top for single top, to the existing one for single task), pauses
 * and stops those covered, finishes those that finish and hands their result to the activity that
 * asked for it, starts and stops the services the app starts and stops (the core service through
 * Device) and connects the app's bindings of them (through SystemContext).
 */
public class ActivityStack {

    private static class Record {
        ActivityController<? extends Activity> controller;
        Intent intent;
        Record caller;
        boolean forResult;
        boolean stopped;

        Activity activity() {
            return controller.get();
        }
    }

    final Application app;

    private final List<Record> stack = new ArrayList<Record>();

    /**
     * The running services, the core service among them, by class name
     */
    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();

    /**
     * Services started with startService and not stopped since
     */
    private final Set<String> started = new HashSet<String>();

    /**
     * A client's binding of a service, from bindService to unbindService
     */
    private static class Binding {
        String name;
        Intent intent;
        ServiceConnection connection;
        boolean autoCreate;
        boolean connected;
    }

    private final List<Binding> bindings = new ArrayList<Binding>();

    /**
     * What the running services' onBind returned, by bind intent
     */
    private final Map<Intent.FilterComparison, IBinder> binders = new HashMap<Intent.FilterComparison, IBinder>();

    private final List<String> events = new ArrayList<String>();

    /**
     * Told of each activity when it has been resumed, before its window is first drawn
     */
    public interface Watcher {
        void resumed(Activity activity);
    }

    private Watcher watcher;

    public void setWatcher(Watcher watcher) {
        this.watcher = watcher;
    }

    public ActivityStack(Application app) {
        this.app = app;
        SystemContext.system = this;
    }

    /**
     * @return the activity on top, or null when none is left
     */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /**
     * @return the activity of the class if it is on the stack, else null
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> activityClass) {
        for (Record record : stack) {
            if (activityClass.isInstance(record.activity())) {
                return (T)record.activity();
            }
        }
        return null;
    }

    /**
     * @return the running service of the class, or null
     */
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller != null ? serviceClass.cast(controller.get()) : null;
    }

    /**
     * @return the controller of the activity on top, with which a test plays the user leaving the
     *         app and coming back
     */
    public ActivityController<? extends Activity> topController() {
        return stack.get(stack.size() - 1).controller;
    }

    /**
     * @return what the stack did since the last call (activities started, finished, outside
     *         intents, services), then forgets it
     */
    public List<String> takeEvents() {
        List<String> taken = new ArrayList<String>(events);
        events.clear();
        return taken;
    }

    /**
     * Starts an activity as the launcher or another app would.
     */
    public void start(Intent intent) {
        // The services the Application asked for are created first; what they post runs with
        // the activity's start
        handleServices();
        launch(intent, null, false);
        settle();
    }

    /**
     * Lets the main looper run for the time (in steps of 100 ms), doing the system's part after
     * each step.
     */
    public void run(Duration time) {
        long left = time.toMillis();
        settle();
        while (left > 0) {
            long step = Math.min(100, left);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
            left -= step;
        }
    }

    /**
     * Runs what waits on the main looper now and does the system's part until nothing is left.
     */
    public void settle() {
        boolean changed = true;
        for (int round = 0; changed && round < 50; round++) {
            Device.idle();
            changed = handleServices() | handleActivities() | handleFinished();
        }
    }

    /**
     * Presses back on the activity on top, as the back key does.
     */
    public void back() {
        Activity top = top();
        if (top != null) {
            top.onBackPressed();
            settle();
        }
    }

    /**
     * Stops the running services and destroys the activities left, as when the process ends.
     */
    public void shutDown() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Record record = stack.get(i);
            if (!record.stopped) {
                record.controller.pause().stop();
            }
            record.controller.destroy();
        }
        stack.clear();
        bindings.clear();
        started.clear();
        for (String name : new ArrayList<String>(services.keySet())) {
            destroy(name);
        }
        Device.idle();
    }

    // ------------------------------------------------------------------------------- services

    private boolean handleServices() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            changed = true;
            String name = className(intent);
            if (started.remove(name)) {
                destroyIfUnused(name);
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            String name = className(intent);
            if (name == null) {
                continue;
            }
            if (LauncherUtils.CORE_SERVICE_CLASS.equals(name) && !services.containsKey(name)) {
                events.add("service started: " + shortName(name));
                services.put(name, Device.startEngine(app, intent));
            } else if (services.containsKey(name) || create(name, intent)) {
                services.get(name).withIntent(intent).startCommand(0, 0);
            } else {
                continue;
            }
            started.add(name);
            connectWaiting(name);
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private boolean create(String name, Intent intent) {
        try {
            Class<? extends Service> serviceClass = (Class<? extends Service>)Class.forName(name);
            services.put(name, Robolectric.buildService(serviceClass, intent).create());
            events.add("service started: " + shortName(name));
            return true;
        } catch (ClassNotFoundException e) {
            events.add("service not found: " + name);
            return false;
        }
    }

    /**
     * bindService: the binding waits until the service runs; BIND_AUTO_CREATE creates it
     */
    boolean bind(Intent intent, ServiceConnection connection, int flags) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return false;
        }
        Binding binding = new Binding();
        binding.name = info.serviceInfo.name;
        binding.intent = new Intent(intent).setComponent(new ComponentName(app.getPackageName(), binding.name));
        binding.connection = connection;
        binding.autoCreate = (flags & Context.BIND_AUTO_CREATE) != 0;
        bindings.add(binding);
        if (!services.containsKey(binding.name) && binding.autoCreate) {
            create(binding.name, binding.intent);
        }
        connectWaiting(binding.name);
        return true;
    }

    /**
     * unbindService: the binding ends without onServiceDisconnected; a service no one started
     * and no one binds with BIND_AUTO_CREATE any more is destroyed
     */
    void unbind(ServiceConnection connection) {
        for (Binding binding : new ArrayList<Binding>(bindings)) {
            if (binding.connection == connection) {
                bindings.remove(binding);
                destroyIfUnused(binding.name);
            }
        }
    }

    /**
     * Hands a running service's binder to each binding of it not yet connected
     */
    private void connectWaiting(String name) {
        ServiceController<? extends Service> controller = services.get(name);
        for (final Binding binding : bindings) {
            if (controller != null && binding.name.equals(name) && !binding.connected) {
                binding.connected = true;
                Intent.FilterComparison key = new Intent.FilterComparison(binding.intent);
                if (!binders.containsKey(key)) {
                    binders.put(key, controller.get().onBind(binding.intent));
                }
                final IBinder binder = binders.get(key);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (bindings.contains(binding)) {
                            binding.connection.onServiceConnected(binding.intent.getComponent(), binder);
                        }
                    }
                });
            }
        }
    }

    private void destroyIfUnused(String name) {
        for (Binding binding : bindings) {
            if (binding.name.equals(name) && binding.autoCreate) {
                return;
            }
        }
        if (started.contains(name) || !services.containsKey(name)) {
            return;
        }
        events.add("service stopped: " + shortName(name));
        for (Binding binding : bindings) {
            if (binding.name.equals(name)) {
                binding.connected = false;
            }
        }
        for (Intent.FilterComparison key : new ArrayList<Intent.FilterComparison>(binders.keySet())) {
            if (name.equals(key.getIntent().getComponent().getClassName())) {
                binders.remove(key);
            }
        }
        destroy(name);
    }

    /**
     * Destroys the running service (the core service through Device)
     */
    private void destroy(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (LauncherUtils.CORE_SERVICE_CLASS.equals(name)) {
            Device.stopEngine(app, controller);
        } else {
            controller.destroy();
        }
    }

    // ----------------------------------------------------------------------------- activities

    private boolean handleActivities() {
        List<Intent> forResult = new ArrayList<Intent>();
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            changed = true;
            // Also those started for a result by an activity this pass has created
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
                if (next.requestCode >= 0) {
                    forResult.add(next.intent);
                }
            }
            boolean isForResult = false;
            for (Intent candidate : forResult) {
                if (candidate == intent || candidate.filterEquals(intent)) {
                    isForResult = true;
                }
            }
            launch(intent, stack.isEmpty() ? null : stack.get(stack.size() - 1), isForResult);
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, Record caller, boolean forResult) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        ComponentName component = intent.getComponent();
        if (component != null && !app.getPackageName().equals(component.getPackageName())) {
            info = null;
        }
        if (info == null || info.activityInfo == null
                || !app.getPackageName().equals(info.activityInfo.packageName)) {
            events.add("outside the app: " + intent);
            return;
        }
        if (component != null && !isDeclared(component)) {
            events.add("not in the manifest: " + component.getClassName());
            return;
        }
        String name = info.activityInfo.name;
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        boolean reorder = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
        // singleTask: the existing instance comes to the front with the new intent
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;

        Record existing = null;
        for (Record record : stack) {
            if (record.activity().getClass().getName().equals(name) && !record.activity().isFinishing()) {
                existing = record;
            }
        }
        Record top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (existing != null && (existing == top ? singleTop || reorder || clearTop : reorder || clearTop)) {
            if (clearTop) {
                for (int i = stack.size() - 1; stack.get(i) != existing; i--) {
                    stack.get(i).activity().finish();
                }
                handleFinished();
            }
            if (existing != top && !clearTop) {
                stack.remove(existing);
                stack.add(existing);
                if (!top.stopped) {
                    top.controller.pause().stop();
                    top.stopped = true;
                }
            }
            events.add("new intent to " + shortName(name));
            if (existing.stopped) {
                existing.controller.newIntent(intent);
                existing.controller.restart().resume();
                existing.stopped = false;
            } else {
                existing.controller.pause().newIntent(intent);
                existing.controller.resume();
            }
            return;
        }

        Class<? extends Activity> activityClass;
        try {
            activityClass = (Class<? extends Activity>)Class.forName(name);
        } catch (ClassNotFoundException e) {
            events.add("no class: " + name);
            return;
        }
        Record record = new Record();
        // The request the result goes back under
        record.intent = intent;
        if (intent.getComponent() == null) {
            intent = new Intent(intent).setComponent(new ComponentName(app.getPackageName(), name));
        }
        if (top != null && !top.stopped) {
            top.controller.pause();
        }
        record.caller = caller;
        record.forResult = forResult;
        events.add("started " + shortName(name));
        record.controller = Robolectric.buildActivity(activityClass, intent);
        if (forResult && caller != null) {
            shadowOf(record.activity()).setCallingActivity(caller.activity().getComponentName());
        }
        stack.add(record);
        record.controller.create().start().postCreate(null).resume();
        if (watcher != null) {
            watcher.resumed(record.activity());
        }
        record.controller.visible().topActivityResumed(true);
        if (top != null && !top.stopped) {
            top.controller.stop();
            top.stopped = true;
        }
    }

    private boolean isDeclared(ComponentName component) {
        try {
            app.getPackageManager().getActivityInfo(component, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean handleFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i >= stack.size()) {
                continue;
            }
            Record record = stack.get(i);
            if (!record.activity().isFinishing()) {
                continue;
            }
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            events.add("finished " + shortName(record.activity().getClass().getName()));
            if (!record.stopped) {
                record.controller.pause().stop();
            }
            record.controller.destroy();
            Record newTop = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (record.forResult && record.caller != null && stack.contains(record.caller)) {
                Activity caller = record.caller.activity();
                if (record.caller.stopped) {
                    record.caller.controller.restart();
                }
                shadowOf(caller).receiveResult(record.intent, shadowOf(record.activity()).getResultCode(),
                        shadowOf(record.activity()).getResultIntent());
                if (record.caller == newTop && wasTop) {
                    record.caller.controller.resume();
                    record.caller.stopped = false;
                } else if (record.caller.stopped) {
                    record.caller.controller.stop();
                }
            } else if (wasTop && newTop != null && newTop.stopped) {
                newTop.controller.restart().resume();
                newTop.stopped = false;
            }
        }
        return changed;
    }

    private static String className(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName() : null;
    }

    private static String shortName(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
