/*
 * Holds image bytes with a width and height. They cross the binder as a byte array followed by two
 * ints, and instances compare by the bytes' content rather than by array identity.
 */
package fi.dormeza.rcshub.service.api.client.presence;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Photo icon of a presence document: the image bytes and their size in pixels.
 */
public class PhotoIcon implements Parcelable {

    private byte[] mContent;
    private int mWidth;
    private int mHeight;

    public PhotoIcon(byte[] content, int width, int height) {
        // Keeps the caller's array without copying it, and getContent returns that same array.
        // Changing its bytes later therefore changes the results of equals and hashCode.
        mContent = content;
        mWidth = width;
        mHeight = height;
    }

    public PhotoIcon(Parcel source) {
        // createByteArray reads back what writeByteArray wrote, including a null array.
        mContent = source.createByteArray();
        mWidth = source.readInt();
        mHeight = source.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(mContent);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
    }

    public static final Parcelable.Creator<PhotoIcon> CREATOR = new Parcelable.Creator<PhotoIcon>() {
        public PhotoIcon createFromParcel(Parcel source) {
            return new PhotoIcon(source);
        }

        public PhotoIcon[] newArray(int size) {
            return new PhotoIcon[size];
        }
    };

    public byte[] getContent() {
        return mContent;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PhotoIcon)) {
            return false;
        }
        PhotoIcon other = (PhotoIcon)o;
        return mWidth == other.mWidth && mHeight == other.mHeight
                && Arrays.equals(mContent, other.mContent);
    }

    @Override
    public int hashCode() {
        // Combines the content hash, width and height in the order equals checks them. With null
        // content, width 2 and height 3 it is 31 * (31 * 0 + 2) + 3 = 65.
        return 31 * (31 * Arrays.hashCode(mContent) + mWidth) + mHeight;
    }
}
