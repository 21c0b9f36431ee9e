/*
 * Holds process-wide settings read by the cloud reading client: the auth service URL, the read
 * timeout, the version and whether progress dialogs show.
 */
package com.vallalor.idcertification.constant;

public class Constant {
    /** true: AUTH_SERVER and TIME_OUT come from IDCertification.properties on the class path */
    public static final boolean RELEASE = true;

    /** the auth service's URL */
    public static String AUTH_SERVER;

    /** how long a read may take, in milliseconds */
    public static long TIME_OUT = 30000;

    /**
     * Fixed version text with no reader in this document.
     */
    public static final String SDKVersion = "1.0";

    /** whether CloudReaderClient shows its progress dialogs */
    public static boolean DIALOG_ISSHOW = false;
}
