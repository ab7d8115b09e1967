package fi.dormeza.rcshub.incallui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.utils.NetworkUtils;

/**
 * Administrate the sharing video buttons in call interface.
 */
public class IncallVideoShareButton extends IncallShareButton {

    /**
     * Creates a new instance of IncallVideoShareButton.
     */
    public IncallVideoShareButton(Context context) {
        super(context);

        init();
    }

    public IncallVideoShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public IncallVideoShareButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Gets the class name.
     *
     * @return name of this.
     */
    public static String getClassName() {
        return IncallVideoShareButton.class.getName();
    }

    /**
     * Runs only from the constructors, so visibility reflects settings and network at creation
     * time. The button is hidden only when both conditions hold; otherwise its visibility is left
     * unchanged.
     */
    private void init() {
        // hide the button when video share is not allowed in mobile network and the network access is not WiFi
        if (!RcsSettings.getInstance().isVideoShareEnabledInMobileNetwork() &&
                (NetworkUtils.getNetworkAccessType() != NetworkUtils.NETWORK_ACCESS_WIFI)) {
            // GONE rather than INVISIBLE, so the hidden button takes no layout space.
            setVisibility(View.GONE);
        }
    }
}
