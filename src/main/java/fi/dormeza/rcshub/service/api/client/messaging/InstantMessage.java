/*
 * Carries one chat message across the binder as a Parcelable. The constructors fill four fields,
 * writeToParcel flattens them, and CREATOR rebuilds an instance through the Parcel constructor;
 * after that the getters only read the fields back.
 */
package fi.dormeza.rcshub.service.api.client.messaging;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat message: its id, the remote party, the text, and whether a displayed report is
 * requested for it.
 */
public class InstantMessage implements Parcelable {

    private String mMessageId;
    private String mRemote;
    private String mText;
    private boolean mImdnDisplayedRequested;

    public InstantMessage(String messageId, String remote, String text, boolean imdnDisplayedRequested) {
        mMessageId = messageId;
        mRemote = remote;
        mText = text;
        mImdnDisplayedRequested = imdnDisplayedRequested;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, so changing one side alone shifts
     * every later field. Any non-zero int reads back as true.
     */
    public InstantMessage(Parcel source) {
        mMessageId = source.readString();
        mRemote = source.readString();
        mText = source.readString();
        mImdnDisplayedRequested = source.readInt() != 0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMessageId);
        dest.writeString(mRemote);
        dest.writeString(mText);
        // The flag travels as an int: 1 for true and 0 for false.
        dest.writeInt(mImdnDisplayedRequested ? 1 : 0);
    }

    /**
     * Parcel uses this to rebuild instances; newArray only allocates an empty array of the given
     * size.
     */
    public static final Parcelable.Creator<InstantMessage> CREATOR = new Parcelable.Creator<InstantMessage>() {
        public InstantMessage createFromParcel(Parcel source) {
            return new InstantMessage(source);
        }

        public InstantMessage[] newArray(int size) {
            return new InstantMessage[size];
        }
    };

    public String getMessageId() {
        return mMessageId;
    }

    public String getRemote() {
        return mRemote;
    }

    public String getTextMessage() {
        return mText;
    }

    public boolean isImdnDisplayedRequested() {
        return mImdnDisplayedRequested;
    }
}
