/*
 * Stand-in for the hidden platform interface com.android.internal.telephony.ITelephony, for
 * compiling only: the app reaches it by reflection (TelephonyManager.getITelephony) to end a
 * phone call (IpCallVideoShareFragment, IncallLocationActivity). The public SDK does not hold it
 * and the android-all jar's copy has no endCall(). At run time the platform's own class is the
 * one loaded.
 */
package com.android.internal.telephony;

import android.os.IInterface;
import android.os.RemoteException;

public interface ITelephony extends IInterface {

    /**
     * End the current phone call
     *
     * @return true if a call was ended
     */
    boolean endCall() throws RemoteException;
}
