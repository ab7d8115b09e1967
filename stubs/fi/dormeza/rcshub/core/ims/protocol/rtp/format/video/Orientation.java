// Stands in for the video orientation of the RCS engine's RTP stack (the RCS engine and the IMS network are not
// rebuilt): the rotation advice sent with the video frames.
package fi.dormeza.rcshub.core.ims.protocol.rtp.format.video;

/**
 * Rotation the receiver applies to the video frames.
 */
public enum Orientation {
    NONE, ROTATE_90_CW, ROTATE_180, ROTATE_90_CCW
}
