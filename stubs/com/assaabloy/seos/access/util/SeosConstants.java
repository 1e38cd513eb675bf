// Stand-in for the outside Seos access library's constants, written from its callers. It also
// holds the plain APDU set that this stand-in shares with app.secure.CryptoApplet, the emulated
// Seos applet (see the comment at the top of that class).
package com.assaabloy.seos.access.util;

public final class SeosConstants {
    private static final byte[] SEOS_APPLET_AID =
            {(byte) 0xA0, 0x00, 0x00, 0x04, 0x40, 0x00, 0x06, 0x01, 0x00, 0x01, 0x01};
    private static final byte[] SEOS_FILE_SYSTEM_APPLET_AID =
            {(byte) 0xA0, 0x00, 0x00, 0x04, 0x40, 0x00, 0x06, 0x02, 0x00, 0x01, 0x01};

    public static final byte CLA_ISO = 0x00;
    public static final byte CLA_PROPRIETARY = (byte) 0x80;

    public static final byte INS_SELECT = (byte) 0xA4;
    public static final byte INS_SELECT_ADF = (byte) 0xA5;
    public static final byte INS_LIST_ADF = (byte) 0xA6;
    public static final byte INS_GENERAL_AUTHENTICATE = (byte) 0x87;
    public static final byte INS_ACTIVATE = (byte) 0xA9;
    public static final byte INS_DEACTIVATE = (byte) 0xAA;
    public static final byte INS_AMR = (byte) 0xAE;
    public static final byte INS_GET_RESPONSE = (byte) 0xC0;
    public static final byte INS_GET_DATA = (byte) 0xCB;
    public static final byte INS_PUT_DATA = (byte) 0xDB;
    public static final byte INS_REMOVE_ADF = (byte) 0xE4;
    public static final byte INS_CLEAR_FILE_SYSTEM = (byte) 0xE6;
    public static final byte INS_INITIALIZE_FILE_SYSTEM = (byte) 0xE8;

    public static final byte P1_SELECT_BY_AID = 0x04;
    public static final byte P1_SELECT_GLOBAL_ADF = 0x00;
    public static final byte P1_SELECT_GLOBAL_ADF_WITH_RESPONSE = 0x01;
    public static final byte P1_SELECT_ADF = 0x04;
    public static final byte P1_ADMIN_SELECT_ADF = 0x05;
    /** LIST ADF P2 bits. */
    public static final byte LIST_ADF_METADATA = 0x01;
    public static final byte LIST_ADF_ONLY_CHANGED = 0x02;

    /** BER-TLV tags: an ADF template holds the OID first, then its objects. */
    public static final byte TAG_ADF = 0x61;
    public static final byte TAG_OID = 0x06;
    public static final byte TAG_TAG_LIST = 0x5C;
    public static final byte TAG_LABEL = (byte) 0x80;
    public static final byte TAG_ISSUER = (byte) 0x81;
    public static final byte TAG_BEGIN_DATE = (byte) 0x82;
    public static final byte TAG_END_DATE = (byte) 0x83;
    public static final byte TAG_OTP_SECRET = (byte) 0x84;
    public static final byte TAG_OTP_COUNTER = (byte) 0x85;
    public static final byte TAG_OTP_VALUE = (byte) 0x86;
    /** GET DATA and PUT DATA P2 of the endpoint data object, and its tag in the file system. */
    public static final byte ENDPOINT_DATA = (byte) 0xEE;

    private SeosConstants() {
    }

    public static byte[] getSeosAppletAid() {
        return SEOS_APPLET_AID.clone();
    }

    public static byte[] getSeosFileSystemAppletAid() {
        return SEOS_FILE_SYSTEM_APPLET_AID.clone();
    }
}
