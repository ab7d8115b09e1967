// Stand-in for android.view.ext.SatelliteMenuItem (outside code that no registry serves): one item of the
// SatelliteMenu widget, an id and its image.
package android.view.ext;

public class SatelliteMenuItem {

    private final int mId;
    private final int mImgResourceId;

    public SatelliteMenuItem(int id, int imgResourceId) {
        mId = id;
        mImgResourceId = imgResourceId;
    }

    public int getId() {
        return mId;
    }

    public int getImgResourceId() {
        return mImgResourceId;
    }
}
