package fi.dormeza.rcshub;

/**
 * Application configuration parameters
 *
 */
public class Config {

    /**
     * The imsProxyAddr parameter specifies the IP address of the RCS server
     * where all local and international interworking traffic done by the Joyn
     * client will be sent to. If this parameter is empty, the RCS server
     * address is found via standard DNS NAPTR/SRV procedure.
     */
    public static final String IMSPROXYADDRESS = "";

    /**
     * Using PRESENCE server for postlogon procedure
     */
    public static final boolean PRESENCE = false;

    /**
     * Enables logging on/off If logging turned on then the logcat will have too
     * many lines within the end user environment. This might negatively impact
     * on performance.
     */

    public static final boolean LOGGING = false;

    /**
     * Hide manual settings from user, when only autoconfig is available
     */
    public static final boolean HIDEMANUALSETTINGS = true;

    /**
     * MNS configuration
     */
    public static final String GCMPROJECTNUMBER = "YOUR_GCM_PROJECT_NUMBER";

    /**
     * This must stay a compile-time constant because RcseMain passes it to the MNSConfiguration
     * annotation. It must end with "/", since HttpUtilities appends "android/" and endpoint names
     * directly onto it. Changing any static final constant here requires recompiling every class
     * that uses it, because the values are inlined.
     */
    public static final String VILKESERVERADDRESS = "https://push.example:8443/mns/rest/";

    /**
     * This is passed through MNSConfiguration and sent as the app_secret form field with every
     * register and unregister request.
     */
    public static final String VILKEAPPSECRET = "YOUR_APP_SECRET";

    public static final boolean ENABLENOTIFICATIONS = true;

    /**
     * Customer variant of the build
     */

    public static final String CUSTOMERVARIANT = "OPENRCS";

    /**
     * Show or hide favorites view.
     */

    public static final boolean SHOWFAVORITESVIEW = true;

    /**
     * If set to true, all Vilke users are added to users that supports RCS
     * service often called as "rcs-user". This will prevent need to refetch
     * users capabilities for everyone again and again.
     */
    public static final boolean ADDUNAVAILABLEUSERSTORCSUSERLIST = true;

    /**
     * Show or hide call UI if there is ongoing call or not. If hidden, call UI
     * will behave in same way as before in android 2.3.3.
     */

    public static final boolean SHOWCALLUIDURINGCALLS = true;

    /**
     * If enabled spinner fonts are used in UI
     */
    public static final boolean SPINNERS = false;

    /**
     * If enabled user can configure secure RTP separately, if disabled, secure
     * RTP is always used if UE and other party support it.
     */
    public static final boolean SECURERTPENABLED = true;

    /**
     * If enabled, it is possible to use joyn on multiple endpoints
     */
    public static final boolean MULTIPLEJOYNCLIENTS = true;

    /**
     * If enabled, user can start chat from contacts view by long pressing
     * contact. If disabled, opening contact card is default action
     */
    public static final boolean OPENCHATFROMCONTACTS = false;

    /**
     * If enabled, Image share invite screen has different UI:
     * <ul>
     * <li>There is bigger thumbnail and on top an EditText to edit the image
     * text.
     * <li>When copy URL to clipboard menu item is selected, Intent chooser will
     * be open causing clipboard update.
     * </ul>
     */
    public static final boolean SHOWIMAGESHAREINCALLUI = true;

    /**
     * If enabled, user settings will allow user to enables Video share on VOIP
     * This feature requires Videoshare and VoIP itself is enabled. Videoshare
     * over VoIP needs to be implemented from core side
     */
    public static final boolean SHOWVIDEOSHAREVOIPSETTING = false;

    /**
     * If enabled, user settings will allow user to enables Video share on
     * MobileNetwork This feature requires Videoshare. Disabling this but
     * allowing video share on VOIP is only sensible. That will reduce data
     * costs with edge/3g! :)
     */
    public static final boolean SHOWVIDEOSHAREMOBILESETTING = false;

    /**
     * Enable or disable end user confirmation request feature.
     */

    public static final boolean ENABLEINITIALAUTHHEADER = false;

    public static final boolean ENABLELOCALCONFIGURATION = false;

    public static final String AUTOCONFURL = "autoconfig.example";

    public static final String PACKAGENAME = "rcshub";

    /**
     * Enables native Joyn GeoLoc with realtime updates similar to FLS
     */
    public static final boolean FLOATINGLOCATIONSHARE = false;

    /**
     * Enable or disables adding of IP Video Call button to UI
     */
    public static final boolean IPVIDEOCALLENABLED = false;

    /**
     * Enables or disables disabling of VoIP RTP stack during GSM call
     */
    public static final boolean DISABLEVOIPONNONTELEPHONYDEVICES = true;

    public static final boolean WIFICALLENABLEDBYDEFAULT = true;

    public static final boolean SHOWWIFICALLSETTING = true;

    public static final boolean USEDATASMSFORPROVISIONING = false;

    public static final String EXPIRATIONDATE = "2.11.2018";

    public static final boolean ENABLEE2AEPARAMETERS = false;

    // Users on restrict list will not get IPCall feature active
    public static final String[] RESTRICTTOIMEIS = new String[] { "" };

    // Analytics
    public static boolean ENABLEGOOGLEANALYTICS = true;

}
