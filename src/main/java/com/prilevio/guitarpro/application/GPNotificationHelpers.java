/*
 * Holds two private store link prefixes and an enum of dialog error kinds, with None meaning no
 * error.
 */
package com.prilevio.guitarpro.application;

public class GPNotificationHelpers {
    private static final String AMAZON_STORE_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";
    private static final String ANDROID_STORE_PREFIX = "market://details?id=";

    public static enum DialogErrorType {
        InvalidFile,
        UnreachableMSBFile,
        WrongLockedPassword,
        None
    }


}
