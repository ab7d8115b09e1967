/*
 * A Parcelable request to send either a file or a location to a contact or a group chat. The
 * location constructor sets the location flag and fills the label, coordinates, expiration and
 * accuracy, while the file constructor clears the flag and leaves those fields at their defaults.
 * The Parcel constructor and writeToParcel must handle the same fields in the same order so that
 * an instance survives being passed between components. getGeolocPush turns the stored location
 * fields back into a GeolocPush, and returns one only for location requests.
 */
package fi.dormeza.rcshub.filetransfer;

import android.os.Parcel;
import android.os.Parcelable;

import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;

public class FileSendingData implements Parcelable {

    private String mContact = null;

    private String mFileName = null;

    private String mCompressedFile = null;

    private boolean mLocationFile = false;

    private String mSessionId = "";

    private String label = "";

    private double latitude = 0.0;

    private double longitude = 0.0;

    private double altitude = 0.0;

    private long expiration = 0L;

    private float accuracy = 0f;

    private boolean mGroupChat = false;

	/**
	 * Reads fields in exactly the order writeToParcel writes them: contact, file, compressed file,
	 * flag, label, latitude, longitude, altitude, expiration, accuracy, session, group flag.
	 * Adding or moving a field on one side only would shift every later read.
	 */
	public FileSendingData(Parcel init) {
        mContact = init.readString();
        mFileName = init.readString();
        mCompressedFile = init.readString();
        // Booleans travel as ints; only 1 gives true, and any other value gives false.
        mLocationFile = init.readInt() == 1 ? true : false;
        label = init.readString();
        latitude = init.readDouble();
        longitude = init.readDouble();
        altitude = init.readDouble();
        expiration = init.readLong();
        accuracy = init.readFloat();

        mSessionId = init.readString();
        mGroupChat = init.readInt() == 1 ? true : false;
	}

	/**
	 * Location request: the compressed file name is stored as "" rather than null, and the
	 * location flag is forced to true, so getGeolocPush returns an object for it.
	 */
	public FileSendingData(String contact, String fileName, String label, double latitude, double longitude, double altitude ,
            long expiration, float accuracy, boolean isgroupChat, String sessionId) {
		mContact = contact;
		mFileName = fileName;
		mCompressedFile = "";
		mLocationFile = true;
		this.label = label;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.expiration = expiration;
        this.accuracy = accuracy;

        mGroupChat = isgroupChat;
        mSessionId = sessionId;
    }

    /**
     * File request: the location fields keep their defaults (label "", coordinates 0.0, expiration
     * 0), and getGeolocPush returns null.
     */
    public FileSendingData(String contact, String fileName, String compressedFile,
            boolean isgroupChat, String sessionId) {
		mContact = contact;
        mGroupChat = isgroupChat;
		mFileName = fileName;
        if (compressedFile != null) {
			mCompressedFile = compressedFile;
		}
		else {
			mCompressedFile = "";
		}
		mLocationFile = false;
        // A null session id leaves the field default "", so getSessionId returns "" rather than
        // null unless setSessionId later stores null.
        if (sessionId != null) {
        mSessionId = sessionId;
    }
    }

    public String getContact() {
		return mContact;
	}

    public String getSessionId(){
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        this.mSessionId = sessionId;
    }

	public String getFileName() {
		return mFileName;
	}

	public String getCompressedFileName() {
		return mCompressedFile;
	}

	public boolean isLocationFile() {
		return mLocationFile;
	}

	public GeolocPush getGeolocPush() {
		// Builds a new GeolocPush on each call from the stored fields; a file request gets null,
		// so callers must check isLocationFile or test for null.
		return (mLocationFile ? new GeolocPush(label, latitude, longitude, altitude, expiration, accuracy) : null);
	}

    public boolean isGroupChat() {
        return mGroupChat;
    }

    public void setGroupChat(boolean groupChat) {
        this.mGroupChat = groupChat;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public void writeToParcel(Parcel outgoing, int flags) {
        outgoing.writeString(mContact);
        outgoing.writeString(mFileName);
        outgoing.writeString(mCompressedFile);
        // Written as 1 or 0 to match the int comparison used when reading back.
        outgoing.writeInt(mLocationFile ? 1 : 0);
        outgoing.writeString(label);
        outgoing.writeDouble(latitude);
        outgoing.writeDouble(longitude);
        outgoing.writeDouble(altitude);
        outgoing.writeLong(expiration);
        outgoing.writeFloat(accuracy);

        outgoing.writeString(mSessionId);
        outgoing.writeInt(mGroupChat ? 1 : 0);
	}

	/**
	 * Android looks up this static field by name to rebuild instances; createFromParcel delegates
	 * to the Parcel constructor.
	 */
	public static final Parcelable.Creator<FileSendingData> CREATOR = new Parcelable.Creator<FileSendingData>() {
        public FileSendingData createFromParcel(Parcel in) {
            return new FileSendingData(in);
        }

        public FileSendingData[] newArray(int size) {
            return new FileSendingData[size];
        }
    };
}
