package fi.dormeza.rcshub.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import fi.dormeza.rcshub.service.LauncherUtils;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part for the app's own services in tests: a service the app starts with
 * startService is created once and gets each start command, a service the app stops is destroyed,
 * and the app binds the running instance.
 */
public class AppServices {

    private final Application mApp;

    private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<String, ServiceController<? extends Service>>();

    public AppServices(Application app) {
        mApp = app;
    }

    /**
     * Creates the service (as a bindService with BIND_AUTO_CREATE would) and makes it bindable.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T create(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = mRunning.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            mRunning.put(serviceClass.getName(), controller);
            ComponentName component = new ComponentName(mApp, serviceClass);
            shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(mApp, serviceClass), component, controller.get().onBind(new Intent(mApp, serviceClass)));
        }
        return (T)controller.get();
    }

    /**
     * @return the running service of the class, or null
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = mRunning.get(serviceClass.getName());
        return controller != null ? (T)controller.get() : null;
    }

    /**
     * Runs what waits on the main thread and delivers the app's start and stop requests of its own
     * services until none is left.
     */
    public void idle() {
        boolean more = true;
        while (more) {
            Device.idle();
            more = false;
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                ComponentName component = intent.getComponent();
                if (component == null || LauncherUtils.CORE_SERVICE_CLASS.equals(component.getClassName())
                        || !component.getClassName().startsWith(mApp.getPackageName() + ".")) {
                    continue;
                }
                try {
                    Service service = create(Class.forName(component.getClassName()).asSubclass(Service.class));
                    service.onStartCommand(intent, 0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                more = true;
            }
            while ((intent = shadowOf(mApp).getNextStoppedService()) != null) {
                ComponentName component = intent.getComponent();
                ServiceController<? extends Service> controller = component != null
                        ? mRunning.remove(component.getClassName()) : null;
                if (controller != null) {
                    controller.destroy();
                    more = true;
                }
            }
        }
    }
}
