/*
 * Holds one country's name, alternate name, area code, telephony country code and extra keywords,
 * tests it against a typed search prefix, and passes between components as a Parcelable. The
 * Parcel constructor must read the fields in exactly the order writeToParcel writes them, or
 * values land in the wrong fields.
 */
package fi.dormeza.rcshub.application;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Container to manage a country and corresponding telephone prefixes
 * 
 */
public class CountryInfo implements Parcelable {

    private String mAreaCode;
    private String mTelephonyCountryCode;
    private String mCountryName;
    private String mAlternateCountryName;
    /**
     * There is no setter; callers fill keywords through the live list that getKeywords returns.
     */
    private List<String> mKeywords = new ArrayList<String>();

    public CountryInfo() {
    }

    public CountryInfo(Parcel in) {
        mAreaCode = in.readString();
        mTelephonyCountryCode = in.readString();
        mCountryName = in.readString();
        mAlternateCountryName = in.readString();
        // Replaces the initial empty list with the one read from the parcel.
        mKeywords = in.createStringArrayList();
    }

    public String getAreaCode() {
        return mAreaCode;
    }

    public void setAreaCode(String mAreaCode) {
        this.mAreaCode = mAreaCode;
    }

    public String getTelephonyCountryCode() {
        return mTelephonyCountryCode;
    }

    public void setTelephonyCountryCode(String mCountryCode) {
        this.mTelephonyCountryCode = mCountryCode;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public void setCountryName(String mCountryName) {
        this.mCountryName = mCountryName;
    }

    public String getAlternateCountryName() {
        return mAlternateCountryName;
    }

    public void setAlternateCountryName(String mAlternateCountryName) {
        this.mAlternateCountryName = mAlternateCountryName;
    }

    public List<String> getKeywords() {
        return mKeywords;
    }

    /**
     * Matches if any keyword starts with the lowercased prefix: area code, country code, and each
     * space-separated word of the names and keywords. For example, name "New Zealand" with prefix
     * "Zea" matches through "zealand". An empty prefix always matches. The prefix, area code,
     * country code and country name must be non-null.
     */
    public boolean isSearchMatch(String prefix) {
        boolean isMatch = false;
        prefix = prefix.toLowerCase(Locale.getDefault());
        List<String> allKeywords = new ArrayList<String>();
        allKeywords.add(mAreaCode.toLowerCase(Locale.getDefault()));
        // Added without lowercasing, unlike the other keywords.
        allKeywords.add(mTelephonyCountryCode);
        allKeywords.addAll(Arrays.asList(mCountryName.toLowerCase(Locale
                .getDefault()).split(" ")));
        if (mAlternateCountryName != null
                && mAlternateCountryName.length() > 0) {
            allKeywords.addAll(Arrays.asList(mAlternateCountryName.toLowerCase(
                    Locale.getDefault()).split(" ")));
        }
        for (String k : mKeywords) {
            allKeywords.addAll(Arrays.asList(k.toLowerCase(Locale.getDefault())
                    .split(" ")));
        }
        for (String keyword : allKeywords) {
            if (keyword.startsWith(prefix)) {
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAreaCode);
        dest.writeString(mTelephonyCountryCode);
        dest.writeString(mCountryName);
        dest.writeString(mAlternateCountryName);
        dest.writeStringList(mKeywords);
    }

    /**
     * Needed by Parcelable to rebuild instances through the Parcel constructor.
     */
    public static final Creator<CountryInfo> CREATOR = new Creator<CountryInfo>() {
        @Override
        public CountryInfo createFromParcel(Parcel in) {
            return new CountryInfo(in);
        }

        @Override
        public CountryInfo[] newArray(int size) {
            return new CountryInfo[size];
        }
    };
}
