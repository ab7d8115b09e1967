package com.neusoft.mnslib;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.neusoft.mnslib.annotation.MNSConfiguration;
import com.neusoft.mnslib.util.ConfigurationChecker;

import fi.dormeza.rcshub.RcseMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The check the push library runs at start (MNSNotifier.init) passes on the app's configuration
 * and resources.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigurationCheckerTest {

    @Test
    public void appConfigurationAndResourcesPassTheStrictCheck() {
        Application app = RuntimeEnvironment.getApplication();
        MNSConfiguration conf = RcseMain.class.getAnnotation(MNSConfiguration.class);
        assertEquals(ConfigurationChecker.STRICTNESS.FAIL, conf.configCheckStrictness());

        // throws ImproperlyConfiguredException on a bad server address or a missing mns_* resource
        ConfigurationChecker.checkConfiguration(conf, app);

        assertEquals("Notification", app.getString(conf.resNotifPopUpTitle()));
    }
}
