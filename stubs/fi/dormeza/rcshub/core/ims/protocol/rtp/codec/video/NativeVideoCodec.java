/*
 * Stand-in for the native H.264 video encoder and decoder of the RCS engine's RTP stack (not
 * rebuilt). It keeps the frame content the app's video code moves around: a camera frame (NV21)
 * is "encoded" as its size and its luma plane, and "decoded" back into a grey bitmap of that
 * size. No compression and no RTP packetization.
 */
package fi.dormeza.rcshub.core.ims.protocol.rtp.codec.video;

import android.graphics.Bitmap;

public class NativeVideoCodec {

    private static final int HEADER_SIZE = 4;

    private NativeVideoCodec() {
    }

    /**
     * Encodes a camera preview frame
     *
     * @param nv21 frame in NV21 format (luma plane first)
     * @param width frame width
     * @param height frame height
     * @return encoded frame, or null when the data does not hold a full luma plane
     */
    public static byte[] encodeFrame(byte[] nv21, int width, int height) {
        int lumaSize = width * height;
        if (nv21 == null || width <= 0 || height <= 0 || width > 0xFFFF || height > 0xFFFF
                || nv21.length < lumaSize) {
            return null;
        }
        byte[] frame = new byte[HEADER_SIZE + lumaSize];
        frame[0] = (byte) (width >> 8);
        frame[1] = (byte) width;
        frame[2] = (byte) (height >> 8);
        frame[3] = (byte) height;
        System.arraycopy(nv21, 0, frame, HEADER_SIZE, lumaSize);
        return frame;
    }

    /**
     * @return width of an encoded frame, 0 if the frame is not valid
     */
    public static int getFrameWidth(byte[] frame) {
        if (frame == null || frame.length < HEADER_SIZE) {
            return 0;
        }
        return ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF);
    }

    /**
     * @return height of an encoded frame, 0 if the frame is not valid
     */
    public static int getFrameHeight(byte[] frame) {
        if (frame == null || frame.length < HEADER_SIZE) {
            return 0;
        }
        return ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
    }

    /**
     * Decodes an encoded frame
     *
     * @return the picture, or null when the frame is not valid
     */
    public static Bitmap decodeFrame(byte[] frame) {
        int width = getFrameWidth(frame);
        int height = getFrameHeight(frame);
        if (width == 0 || height == 0 || frame.length < HEADER_SIZE + width * height) {
            return null;
        }
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int y = frame[HEADER_SIZE + i] & 0xFF;
            pixels[i] = 0xFF000000 | (y << 16) | (y << 8) | y;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
