package com.neusoft.mnslib.annotation;

import android.content.Context;

import com.neusoft.mnslib.util.ConfigurationChecker;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configuration information for your application. This must be placed on your
 * Application class, which is the only class checked for its configuration.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface MNSConfiguration {
    /**
     * Returns the name of the sendering account for the application.  This
     * is in the form of an email address and is likely to be something
     * such as gcm-server@example.com.
     * 
     * @return Neusoft Mobile Notification sender account
     */
    String senderAccount();

    /**
     * <b>Required</b>.
     * Neusoft Mobile Notification resource id for the base title of pop-up which is to notify a important information on the phone. 
     * The example below shows how it can be set.
     * <code><pre>
     *   &#64;MNSConfiguration(
     *       resNotifPopUpTitle=R.string.your_notification_title,
     *       ...
     *      )
     *   class your_application extends Application {...}
     * </pre></code>
     * @return resource id
     */
    int resNotifPopUpTitle();
    
    
    /**
     * Name of the SharedPreferences file. By default (empty name) the default
     * SharedPreferences of the application are used.
     * <code><pre>
     *   &#064;MNSConfiguration(
     *       ...
     *       sharedPreferencesName="magic_secret_file",
     *       sharedPreferencesMode=MODE_PRIVATE
     *       ...
     *      )
     *   class your_application extends Application {...}
     * </pre></code>
     * @return name of the SharedPreferences or an empty string to use the default SharedPreferences
     */
    String sharedPreferencesName() default "";

    /**
     * Mode for opening the named SharedPreferences file; only used if
     * sharedPreferencesName is set. Be warned that by changing the MODE to MODE_WORLD you are 
     * allowing other applications to read and write the ids, data & user name for your app.
     * Use this option with great care.
     * @return then mode for stored SharedPreferences
     * @see Context#MODE_PRIVATE
     * @see Context#MODE_WORLD_READABLE
     * @see Context#MODE_WORLD_WRITEABLE
     */
    int sharedPreferencesMode() default Context.MODE_PRIVATE;


    /**
     * Raw resource id of the sound played by the builtin alert. If no resource is set
     * (or if its set to 0) then the default Android notification sound will be used.
     * <code><pre>
     *   &#64;MNSConfiguration(
     *       resNotifSound=R.raw.your_sound,
     *       ...
     *      )
     *   class your_application extends Application {...}
     * </pre></code>
     * The sound is played with the native Android MediaPlayer, so only its supported
     * file formats can be used.
     * @return int resource id for notification sound
     */
    int resNotifSound() default 0;
    
    /**
     * Server address for Neusoft Mobile Notification
     * @return String
     */
    String serverAddress();
    
    
    
    /**
     * Sets the log level for Neusoft Mobile Notification to output.
     * @return int
     */
    int logLevel() default 0;

    /**
     * The application secret key.
     */
    String appSecret();
    
    /**
     * How strictly the configuration is checked at initialization time.
     * Defaults to FAIL.
     * @return Strictness value
     */
    ConfigurationChecker.STRICTNESS configCheckStrictness() default ConfigurationChecker.STRICTNESS.FAIL;
    
    /**
     * Your application base package name. This is required.
     */
    String basePackageName();

}
