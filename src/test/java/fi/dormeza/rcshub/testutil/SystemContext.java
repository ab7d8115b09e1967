package fi.dormeza.rcshub.testutil;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Hands the app's bindService and unbindService to the ActivityStack that does the system's part
 * for the running application, as the activity manager has them on a phone; without one,
 * Robolectric's own answers stand. Registered for all tests in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class SystemContext extends ShadowContextImpl {

    static ActivityStack system;

    private static ActivityStack system() {
        return system != null && system.app == RuntimeEnvironment.getApplication() ? system : null;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return system() != null ? system.bind(service, conn, flags) : super.bindService(service, conn, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        if (system() != null) {
            system.unbind(conn);
        } else {
            super.unbindService(conn);
        }
    }
}
