// Stand-in for the outside Seos access library's command factory, written from its callers. The
// commands are the plain APDU set of app.secure.CryptoApplet, with the constants of SeosConstants.
package com.assaabloy.seos.access.apdu;

import static com.assaabloy.seos.access.util.SeosConstants.*;

import com.assaabloy.seos.access.domain.Oid;

import java.io.ByteArrayOutputStream;

public final class SeosApduFactory {
    private static final int FILE_ID_CURRENT = 0x3FFF;

    private SeosApduFactory() {
    }

    public static ApduCommand selectAidCommand(byte[] aid) {
        return new ApduCommand(CLA_ISO, INS_SELECT, P1_SELECT_BY_AID, 0x00, aid, 0x00);
    }

    /** Selects the first stored ADF among the OIDs (each the value of an OID object). */
    public static ApduCommand selectAdfCommand(byte keyRef, byte[][] oids) {
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, P1_SELECT_ADF, keyRef, oidObjects(oids), 0x00);
    }

    public static ApduCommand adminSelectAdfCommand(byte[][] oids) {
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, P1_ADMIN_SELECT_ADF, 0x00, oidObjects(oids), 0x00);
    }

    public static ApduCommand selectGlobalAdfCommand() {
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, P1_SELECT_GLOBAL_ADF, 0x00, null, null);
    }

    public static ApduCommand selectGlobalAdfWithResponseCommand(byte keyRef) {
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, P1_SELECT_GLOBAL_ADF_WITH_RESPONSE, keyRef, null, 0x00);
    }

    public static ApduCommand listAdfCommand(boolean withMetadata, boolean onlyChanged) {
        int p2 = (withMetadata ? LIST_ADF_METADATA : 0) | (onlyChanged ? LIST_ADF_ONLY_CHANGED : 0);
        return new ApduCommand(CLA_PROPRIETARY, INS_LIST_ADF, 0x00, p2, null, 0x00);
    }

    public static ApduCommand getChallengeCommand(byte keyRef, byte[] data) {
        return new ApduCommand(CLA_PROPRIETARY, INS_GENERAL_AUTHENTICATE, 0x00, keyRef, data, 0x00);
    }

    public static ApduCommand akeCommand(byte keyRef) {
        return new ApduCommand(CLA_PROPRIETARY, INS_GENERAL_AUTHENTICATE, 0x01, keyRef, null, 0x00);
    }

    public static ApduCommand generalAuthenticateEcc(byte keyRef) {
        return new ApduCommand(CLA_PROPRIETARY, INS_GENERAL_AUTHENTICATE, 0x02, keyRef, null, 0x00);
    }

    public static ApduCommand generalAuthenticateEccTerminalMode(byte keyRef) {
        return new ApduCommand(CLA_PROPRIETARY, INS_GENERAL_AUTHENTICATE, 0x03, keyRef, null, 0x00);
    }

    /** The data is a tag list (5C L tag) naming the object of the selected ADF to read. */
    public static ApduCommand getDataCommand(byte[] data) {
        return new ApduCommand(CLA_ISO, INS_GET_DATA, FILE_ID_CURRENT >> 8, FILE_ID_CURRENT & 0xFF, data, 0x00);
    }

    public static ApduCommand putDataCommand() {
        return new ApduCommand(CLA_ISO, INS_PUT_DATA, FILE_ID_CURRENT >> 8, FILE_ID_CURRENT & 0xFF, null, null);
    }

    public static ApduCommand amrCommand() {
        return new ApduCommand(CLA_PROPRIETARY, INS_AMR, 0x00, 0x00, null, null);
    }

    public static ApduCommand getResponseCommand(StatusWord remaining) {
        return new ApduCommand(CLA_ISO, INS_GET_RESPONSE, 0x00, 0x00, null, remaining.toBytes()[1] & 0xFF);
    }

    public static ApduCommand activateAdfCommand(byte[] oid, boolean oneTime) {
        return new ApduCommand(CLA_PROPRIETARY, INS_ACTIVATE, 0x01, oneTime ? 1 : 0, oidObjects(new byte[][]{oid}), null);
    }

    public static ApduCommand activateGlobal() {
        return new ApduCommand(CLA_PROPRIETARY, INS_ACTIVATE, 0x02, 0x00, null, null);
    }

    public static ApduCommand activateGlobalOneTime() {
        return new ApduCommand(CLA_PROPRIETARY, INS_ACTIVATE, 0x02, 0x01, null, null);
    }

    public static ApduCommand deactivateAdfCommand(byte[] oid, boolean oneTime) {
        return new ApduCommand(CLA_PROPRIETARY, INS_DEACTIVATE, 0x01, oneTime ? 1 : 0, oidObjects(new byte[][]{oid}), null);
    }

    public static ApduCommand deactivateGlobalCommand() {
        return new ApduCommand(CLA_PROPRIETARY, INS_DEACTIVATE, 0x02, 0x00, null, null);
    }

    public static ApduCommand removeApplicationCommand(Oid oid) {
        return new ApduCommand(CLA_PROPRIETARY, INS_REMOVE_ADF, 0x00, 0x00, oid.tlvEncode(), null);
    }

    public static ApduCommand clearFileSystemCommand() {
        return new ApduCommand(CLA_PROPRIETARY, INS_CLEAR_FILE_SYSTEM, 0x00, 0x00, null, null);
    }

    public static ApduCommand initializeFileSystemCommand(byte[] parameters) {
        return new ApduCommand(CLA_PROPRIETARY, INS_INITIALIZE_FILE_SYSTEM, 0x00, 0x00, parameters, null);
    }

    private static byte[] oidObjects(byte[][] oids) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] oid : oids) {
            out.write(TAG_OID);
            out.write(oid.length);
            out.write(oid, 0, oid.length);
        }
        return out.toByteArray();
    }
}
