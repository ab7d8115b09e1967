/*
 * Holds what is known about a file transfer waiting to be started: recipients, file names, session
 * and location data, and which transfer capabilities the peer has. The constructor chosen sets the
 * kind of transfer. It can be a single contact with an optional location, a single contact with a
 * compressed file, a bare file with a group flag, or a group transfer with a contact list and
 * session. Capabilities and the notification flag are filled in afterwards through setters.
 */
package fi.dormeza.rcshub.filetransfer;

import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;

import java.util.ArrayList;
import java.util.List;

public class FileTransferPendingData {

    /**
     * Fields stay null or false until a constructor or setter sets them; each constructor sets
     * only some of them.
     */
    private String mContact = null;
    private String mFileName = null;
    private String mSessionId = null;
    private String mCompressedFile = null;
    /**
     * Starts as an empty list; the group constructor replaces it with the caller's list object
     * itself.
     */
    private List<String> mContacts = new ArrayList<String>();
    /**
     * Capability flags are false until the matching setter is called, so an unset capability reads
     * as unsupported.
     */
    private boolean mFtCapability = false;
    private boolean mGeolocPushCapability = false;
    private boolean mIsOutgoingNotifyShown = false;
    private boolean mLocationFile = false;
    private boolean mGroupChat = false;
    private boolean mThumbnailCapability = false;
    private boolean mHttpFtCapability= false;
    private GeolocPush mGeolocPush = null;
    
    /**
     * A non-null geolocPush marks the transfer as a location file; null leaves it a plain file.
     */
    public FileTransferPendingData(String contact, String filename, GeolocPush geolocPush) {
        setContact(contact);
        setFileName(filename);
        mGeolocPush = geolocPush;
        if (geolocPush != null) {
            mLocationFile = true;
        }
    }
    
    public FileTransferPendingData(String contact, String filename, String compressedFile) {
        setContact(contact);
        setFileName(filename);
        setCompressedFileName(compressedFile);
    }
    
    /**
     * Leaves contact, session and compressed file null.
     */
    public FileTransferPendingData(String filename, boolean isGroup) {
        mGroupChat = isGroup;
        setFileName(filename);
    }

    /**
     * Always marks the transfer as a group chat; a null geolocPush leaves both mGeolocPush and the
     * location flag unset.
     */
    public FileTransferPendingData(List<String> contacts, String filename, String compressedFile, String sessionId, GeolocPush geolocPush) {
        mContacts = contacts;
        setFileName(filename);
        setCompressedFileName(compressedFile);
        mSessionId = sessionId;
        mGroupChat = true;
        if (geolocPush != null) {
            mGeolocPush = geolocPush;
            mLocationFile = true;
        }
    }
    
    public void setContact(String contact) {
        mContact = contact;
    }
    
    public String getContact() {
        return mContact;
    }
    
    public void setFtCapability(boolean isFtCapable) {
        mFtCapability = isFtCapable;
    }
    
    public boolean getFtCapability() {
        return mFtCapability;
    }
    
    public void setThumbnailCapability(boolean isThumbnailCapable) {
        mThumbnailCapability = isThumbnailCapable;
    }

    public boolean getThumbnailCapability() {
        return mThumbnailCapability;
    }

    
    public void setHttpFtCapability(boolean isHttpFtCapability) {
        mHttpFtCapability = isHttpFtCapability;
    }
    

    public boolean getHttpFtCapability() {
        return mHttpFtCapability;
    }
    
    public void setGeolocPushCapability(boolean isGeolocPushCapable) {
        mGeolocPushCapability = isGeolocPushCapable;
    }
    
    public boolean getGeolocPushCapability() {
        return mGeolocPushCapability;
    }
    
    public void setFileName(String fileName) {
        mFileName = fileName;
    }
    
    public String getFileName() {
        return mFileName;
    }

    public void setCompressedFileName(String fileName) {
        mCompressedFile = fileName;
    }
    
    public String getCompessedFileName() {
        return mCompressedFile;
    }
    
    public void setSession(String session) {
        mSessionId = session;
    }
    
    public String getSession() {
        return mSessionId;
    }
    
    public void setOutgoingNotifyShown(boolean isShown) {
        mIsOutgoingNotifyShown = isShown;
    }
    
    public boolean getOutgoingNotifyShown() {
        return mIsOutgoingNotifyShown;
    }
    
    
    public GeolocPush getGeolocPush() {
        return mGeolocPush;
    }

    /**
     * Can override the location flag set by a constructor, independently of whether a GeolocPush
     * is stored.
     */
    public void setLocationShare(boolean isLocationShare) {
        mLocationFile = isLocationShare;
    }
    

    public boolean isLocationFile() {
        return mLocationFile;
    }

    public boolean isGroupChat() {
        return mGroupChat;
    }
}
