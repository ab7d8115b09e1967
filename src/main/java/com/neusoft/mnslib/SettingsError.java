package com.neusoft.mnslib;

/**
 * Result of MNSNotifier.checkDeviceSettings(): which device setting, if any, keeps push
 * notifications from working.
 */
public enum SettingsError {
    ERR_NONE,
    ERR_ACCOUNTS_ACCOUNT_MISSING,
    ERR_BACKGROUND_DATA_DISALLOWED
}
