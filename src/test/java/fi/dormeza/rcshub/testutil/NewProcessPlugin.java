package fi.dormeza.rcshub.testutil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test runs as a new process of the app: before Robolectric creates the application, the push library's
 * once-per-process initialization (MNSNotifier.init, called from RcseMain.onCreate) is forgotten, so the
 * application of every test can initialize it again. Registered in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class NewProcessPlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Class<?> notifier = Class.forName("com.neusoft.mnslib.MNSNotifier", true,
                    Thread.currentThread().getContextClassLoader());
            Method shared = notifier.getMethod("shared");
            Field context = notifier.getDeclaredField("mContext");
            context.setAccessible(true);
            context.set(shared.invoke(null), null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
