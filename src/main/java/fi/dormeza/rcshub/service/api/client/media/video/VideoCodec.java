package fi.dormeza.rcshub.service.api.client.media.video;

import fi.dormeza.rcshub.provider.settings.RcsSettings;

/**
 * Video codec of a media session: encoding name, picture size and frame rate.
 */
public class VideoCodec {

    /**
     * Default encoding
     */
    private static final String DEFAULT_ENCODING = "H264";

    private String mEncoding;

    private int mWidth;

    private int mHeight;

    private int mFrameRate;

    /**
     * Constructor
     *
     * @param encoding Encoding name
     * @param width Picture width
     * @param height Picture height
     * @param frameRate Frame rate
     */
    public VideoCodec(String encoding, int width, int height, int frameRate) {
        mEncoding = encoding;
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
    }

    /**
     * Copy constructor
     *
     * @param codec Codec to copy
     */
    public VideoCodec(VideoCodec codec) {
        this(codec.mEncoding, codec.mWidth, codec.mHeight, codec.mFrameRate);
    }

    /**
     * Returns the codec offered for content sharing: the format of the settings, QVGA when the
     * network allows high quality and QCIF otherwise.
     */
    public static VideoCodec getPreferredCodec() {
        String encoding = null;
        try {
            encoding = RcsSettings.getInstance().getCShVideoFormat();
        } catch (Exception e) {
            // Settings not available
        }
        if (encoding == null || encoding.length() == 0) {
            encoding = DEFAULT_ENCODING;
        }
        boolean isQvga;
        try {
            isQvga = VideoQualityManager.isHighQualityPossible();
        } catch (Exception e) {
            isQvga = false;
        }
        if (isQvga) {
            return new VideoCodec(encoding, 320, 240, 15);
        }
        return new VideoCodec(encoding, 176, 144, 15);
    }

    public String getEncoding() {
        return mEncoding;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFrameRate() {
        return mFrameRate;
    }
}
