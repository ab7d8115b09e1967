/*
 * A parcelable value for one phone number of a contact: the number, its type label and two flags.
 * The private Parcel constructor and writeToParcel must handle the fields in the same order: two
 * strings, then the two flags as ints. equals and hashCode both cover all four fields, so two
 * entries with the same number but different flags count as different.
 */
package fi.dormeza.rcshub.application;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One phone number of a contact: the number in international form, its type label, whether it
 * is the primary number and whether it is RCS capable.
 */
public class ContactPhoneNumbers implements Parcelable {

    private String mPhoneNumber = null;

    private String mPhoneNumberType = null;

    private boolean mPrimaryStatus = false;

    private boolean mRcsCapableNumber = false;

    public ContactPhoneNumbers() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. If only one side's order
     * changes, every later field gets the wrong value. Any nonzero int reads as true.
     */
    private ContactPhoneNumbers(Parcel source) {
        mPhoneNumber = source.readString();
        mPhoneNumberType = source.readString();
        mPrimaryStatus = source.readInt() != 0;
        mRcsCapableNumber = source.readInt() != 0;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumberType(String phoneNumberType) {
        mPhoneNumberType = phoneNumberType;
    }

    public String getPhoneNumberType() {
        return mPhoneNumberType;
    }

    public void setPrimaryStatus(boolean primary) {
        mPrimaryStatus = primary;
    }

    public boolean getPrimaryStatus() {
        return mPrimaryStatus;
    }

    public void setRcsCapableNumberStatus(boolean rcsCapable) {
        mRcsCapableNumber = rcsCapable;
    }

    public boolean isRcsCapableNumber() {
        return mRcsCapableNumber;
    }

    /**
     * Equal when number, type, primary flag and RCS flag are all equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactPhoneNumbers)) {
            return false;
        }
        ContactPhoneNumbers other = (ContactPhoneNumbers) o;
        // The strings are compared with null allowed. For example, two entries with null number
        // and type and the same flags are equal.
        return equalStrings(mPhoneNumber, other.mPhoneNumber)
                && equalStrings(mPhoneNumberType, other.mPhoneNumberType)
                && mPrimaryStatus == other.mPrimaryStatus
                && mRcsCapableNumber == other.mRcsCapableNumber;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal objects get equal hashes; a null
        // string counts as 0. Example: number null, type null, primary true, RCS false gives 0,
        // then 0, then 31*0+1 = 1, then 31*1+0 = 31.
        int result = mPhoneNumber != null ? mPhoneNumber.hashCode() : 0;
        result = 31 * result + (mPhoneNumberType != null ? mPhoneNumberType.hashCode() : 0);
        result = 31 * result + (mPrimaryStatus ? 1 : 0);
        result = 31 * result + (mRcsCapableNumber ? 1 : 0);
        return result;
    }

    /**
     * True when both are null, false when only one is.
     */
    private static boolean equalStrings(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPhoneNumber);
        dest.writeString(mPhoneNumberType);
        // The Parcel is written with no boolean call here, so the flags go as 1 or 0 and are read
        // back with != 0.
        dest.writeInt(mPrimaryStatus ? 1 : 0);
        dest.writeInt(mRcsCapableNumber ? 1 : 0);
    }

    /**
     * Android looks up this static field by name to rebuild instances. newArray returns an array
     * whose slots are all null.
     */
    public static final Parcelable.Creator<ContactPhoneNumbers> CREATOR = new Parcelable.Creator<ContactPhoneNumbers>() {
        public ContactPhoneNumbers createFromParcel(Parcel source) {
            return new ContactPhoneNumbers(source);
        }

        public ContactPhoneNumbers[] newArray(int size) {
            return new ContactPhoneNumbers[size];
        }
    };
}
