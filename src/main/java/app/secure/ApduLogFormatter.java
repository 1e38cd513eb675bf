/*
 * Turns smart-card command and response APDUs into one-line log text and never lets an exception
 * escape. The byte-array entry points parse first and, on failure, return the exception's simple
 * name with a hex dump. The object entry points wrap the formatting in a catch-all, so a failure
 * while describing also becomes an "Encountered ..." message. Commands are recognised by building
 * reference commands from SeosApduFactory and comparing headers. Helpers then decode the payload
 * as OIDs, a data object or an authentication template. Responses become the status text, its hex
 * code and the payload length.
 */
package app.secure;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.crypto.AuthenticationTemplate;
import com.assaabloy.seos.access.internal.util.BitOperation;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class which parses APDUs (commands and responses) and provides utilities for better logging
 *
 */
public class ApduLogFormatter {
    private static final Logger LOG = LoggerFactory.getLogger(ApduLogFormatter.class);
    /**
     * These values are only arguments for building reference commands. copyWithoutData drops the
     * reference's data before any comparison, so only the resulting header matters.
     */
    private static final byte[][] NO_OIDS = {};
    /**
     * Fixed OID used only to build the ADF reference commands for activate, deactivate and remove.
     */
    private static final Oid ADF_OID = new Oid(new byte[]{0x2B, (byte) 0x86, (byte) 0x80, (byte) 0x91, 0x2E, 0x20});
    private static final byte[] EMPTY_DATA = {};
    /**
     * First body byte of a get-data command, which picks the suffix: a tag list or an extended
     * header list.
     */
    private static final int TAG_LIST_TAG = 0x5C;
    private static final int EXTENDED_HEADER_LIST_TAG = 0x4D;
    private static final byte DEFAULT_KEY_REF = 0x01;

    /**
     * Returns the command in a pretty format and identifies the commands it was able to recognize,
     * but if the command could not be parsed returns it as raw-bytes in hex format
     */
    public static String describeCommand(ApduCommand apduCommand) {
        // Anything thrown while recognising or formatting, including parse, cast or substring
        // failures in the helpers, ends up here as a message with the raw command hex.
        try {
            return describeKnownCommand(apduCommand);
        } catch (Exception e) {
            return String.format("Encountered %s while processing %s for log", e.getClass().getSimpleName(), apduCommand.toHexString());
        }
    }

    /**
     * Describe a response with status word
     *
     * @param cmd response, includes payload and status word
     * @return String representation of the parsed response in a readable format
     */
    public static String describeResponse(byte[] cmd) {
        ApduResult response;
        try {
            // Parsing is separated from formatting so a malformed response is reported with its
            // raw bytes. Later failures fall through to the other overload's own catch.
            response = new ApduResult(cmd);
        } catch (Exception e) {
            return String.format("Encountered %s while parsing %s for log", e.getClass().getSimpleName(), HexUtils.toHex(cmd));
        }
        return describeResponse(response);
    }

    /**
     * Returns a String which describes the dataObject (put data) of the command
     * Should only be used for put data command
     */
    private static String describeDataObject(ApduCommand cmd) {
        // Reads only the first object of the body. A missing body or a read failure yields null
        // and thus an empty string.
        SeosObject dataObj = readDataObject(cmd);
        if (dataObj != null) {
            return String.format("tag %02X data: %s", dataObj.seosTag().tag(), HexUtils.toHex(dataObj.seosData()));
        } else {
            return "";
        }
    }

    /**
     * Parse and identify each known Seos ApduCommand and describe it in a readable format
     */
    @SuppressWarnings("ConstantConditions")
    private static String describeKnownCommand(final ApduCommand cmd) {
        // The prefix reflects the secure-messaging and chaining flags, and is placed before
        // whichever label is chosen.
        String apiState = cmd.usesSecureMessaging() && cmd.isChained() ?
                "(Secured and chained) " :
                cmd.isChained() ? "(Chained) " : cmd.usesSecureMessaging() ? "(Secured) " : "";
        String state = "";
        // Branches are tried top to bottom and the first match wins. matchesCommand falls back to
        // comparing CLA, INS and P1 when P2 differs, so a command can land in an earlier branch
        // that shares those bytes; reordering branches can change the label.
        if (matchesCommand(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()), cmd)) {
            return String.format("%sSelect by AID %s", apiState, HexUtils.toHex(cmd.getData()));
        } else if (matchesCommand(SeosApduFactory.selectAdfCommand(DEFAULT_KEY_REF, NO_OIDS), cmd)) {
            return String.format("%sSelect ADF by OIDs %s", apiState, formatOids(cmd.getData()));
        } else if (matchesCommand(SeosApduFactory.listAdfCommand(false, false), cmd)) {
            // Byte 3 of the header is P2. With both flags set the combined text is used; otherwise
            // at most one of the two checks below is true.
            byte p2 = cmd.getHeader()[3];
            if (BitOperation.isBitSet(p2, 0) && BitOperation.isBitSet(p2, 1)) {
                state = " including metadata & only changed ADFs";
            } else {
                if (BitOperation.isBitSet(p2, 0)) state = " including metadata";
                if (BitOperation.isBitSet(p2, 1)) state = " only changed ADFs";
            }
            return String.format("%sList ADF%s", apiState, state);
        } else if (matchesCommand(SeosApduFactory.selectGlobalAdfWithResponseCommand(DEFAULT_KEY_REF), cmd)) {
            return String.format("%sSelect GDF with response. KeyRef: %02X", apiState, cmd.getHeader()[3]);
        } else if (matchesCommand(SeosApduFactory.selectGlobalAdfCommand(), cmd)) {
            return String.format("%sSelect GDF", apiState);
        } else if (matchesCommand(SeosApduFactory.getChallengeCommand(DEFAULT_KEY_REF, new byte[0]), cmd)) {
            state = "";
            // A null template, from an empty or unparsable body, leaves the step unlabelled, but
            // the body is still printed in hex.
            AuthenticationTemplate template = parseAuthTemplate(cmd);
            if (template != null) {
                if (template.containsTag(AuthenticationTemplate.CHALLENGE_TAG)) {
                    state = " (1/2): Get challenge,";
                } else if (template.containsTag(AuthenticationTemplate.RESPONSE_TAG)) {
                    state = " (2/2): Mutual authentication,";
                }
            }
            return String.format("%sGeneral authenticate%s KeyRef: %02X Body: %s", apiState, state, cmd.getHeader()[3], HexUtils
                    .toHex(cmd.getData()));
        } else if (matchesCommand(SeosApduFactory.getDataCommand(EMPTY_DATA), cmd)) {
            // An empty body leaves state empty, so the text ends with "Get data " and a trailing
            // space.
            if (hasData(cmd)) {
                byte[] data = cmd.getData();
                // The tag-list case skips the first two body bytes, and the header-list case skips
                // only the first. Body 5C 02 AA BB logs the hex of AA BB.
                if (data[0] == TAG_LIST_TAG) {
                    state = String.format("from tag %s", HexUtils.toHex(Arrays.copyOfRange(data, 2, data.length)));
                } else if (data[0] == EXTENDED_HEADER_LIST_TAG) {
                    state = String.format("with extended header list %s", HexUtils.toHex(Arrays.copyOfRange(data, 1, data.length)));
                }
            }
            return String.format("%sGet data %s", apiState, state);
        } else if (matchesCommand(SeosApduFactory.putDataCommand(), cmd)) {
            state = "";
            String targetObject = describeDataObject(cmd);
            // The " to ..." suffix is added only when a data object could be read.
            if (!targetObject.isEmpty()) state = String.format(" to %s", targetObject);
            return String.format("%sPut data%s", apiState, state);
        } else if (matchesCommand(SeosApduFactory.amrCommand(), cmd)) {
            return String.format("%sAMR with payload %s", apiState, HexUtils.toHex(cmd.getData()));
        } else if (matchesCommand(SeosApduFactory.removeApplicationCommand(ADF_OID), cmd)) {
            return String.format("%sRemove ADF with OID: %s", apiState, formatOids(cmd.getData()));
        } else if (matchesCommand(SeosApduFactory.getResponseCommand(StatusWord.BYTES_REMAINING), cmd)) {
            state = "";
            // Le is printed only when the command carries one.
            if (cmd.getLe() != null) {
                state = String.format(". Bytes remaining: %d", cmd.getLe());
            }
            return String.format("%sGet response%s", apiState, state);
        } else if (headerMatches(SeosApduFactory.activateAdfCommand(ADF_OID.seosData(), false), cmd)) {
            return String.format("%sActivate ADF with OID: %s", apiState, formatOids(cmd.getData()));
        } else if (headerMatches(SeosApduFactory.activateGlobal(), cmd)) {
            return String.format("%sActivate GDF", apiState);
        } else if (headerMatches(SeosApduFactory.activateGlobalOneTime(), cmd)) {
            return String.format("%sActivate GDF one time", apiState);
        } else if (headerMatches(SeosApduFactory.deactivateAdfCommand(ADF_OID.seosData(), false), cmd)) {
            return String.format("%sDeactivate ADF with OID: %s", apiState, formatOids(cmd.getData()));
        } else if (headerMatches(SeosApduFactory.deactivateGlobalCommand(), cmd)) {
            return String.format("%sDeactivate GDF", apiState);
        } else if (matchesCommand(SeosApduFactory.akeCommand(DEFAULT_KEY_REF), cmd)) {
            state = "";
            AuthenticationTemplate template = parseAuthTemplate(cmd);
            // Both the certificate tag and the challenge tag must be present before either is
            // read. Otherwise the line carries only the key reference.
            if (template != null && template.containsTag(new SeosTag(0xA0)) && template.containsTag(AuthenticationTemplate.CHALLENGE_TAG)) {
                byte[] certificate = template.getContent(new SeosTag(0xA0));
                byte[] publicKey = template.getContent(AuthenticationTemplate.CHALLENGE_TAG);
                // Each value is cut to its first 16 hex characters, which is 8 bytes. Content
                // shorter than that makes substring throw, and describeCommand then returns the
                // exception message.
                state = String.format(" Certificate %s public key: %s", HexUtils.toHex(certificate).substring(0, 16) + "...", HexUtils
                        .toHex(publicKey).substring(0, 16) + "...");
            }
            return String.format("%sGeneral Authenticate AKE (no privacy):%s KeyRef: %02X", apiState, state, cmd.getHeader()[3]);
        } else if (matchesCommand(SeosApduFactory.generalAuthenticateEcc(DEFAULT_KEY_REF), cmd)) {
            state = "";
            AuthenticationTemplate template = parseAuthTemplate(cmd);
            if (template != null) {
                if (template.containsTag(AuthenticationTemplate.CHALLENGE_TAG)) {
                    state = String.format(" (1/2): Ephemeral public key: %s", HexUtils.toHex(template.getContent(AuthenticationTemplate.CHALLENGE_TAG))
                            .substring(0, 16) + "...");
                } else if (template.containsTag(AuthenticationTemplate.ENCRYPTED_CERTIFICATE)) {
                    state = String.format(" (2/2): Encrypted certificate: %s", HexUtils.toHex(template.getContent(AuthenticationTemplate.ENCRYPTED_CERTIFICATE))
                            .substring(0, 16) + "...");
                }
            }
            return String.format("%sGeneral Authenticate AKE%s KeyRef: %02X", apiState, state, cmd.getHeader()[3]);
        } else if (matchesCommand(SeosApduFactory.generalAuthenticateEccTerminalMode(DEFAULT_KEY_REF), cmd)) {
            state = "";
            AuthenticationTemplate template = parseAuthTemplate(cmd);
            if (template != null) {
                // The first step is recognised by comparing the whole body hex with a fixed
                // string. This is checked before the tag tests, and the template must still have
                // parsed non-null.
                if ("7C028100".equals(HexUtils.toHex(cmd.getData()))) {
                    state = " (1/3): Create ephemeral keypair";
                } else if (template.containsTag(AuthenticationTemplate.CHALLENGE_TAG)) {
                    state = String.format(" (2/3): Card ephemeral public key: %s", HexUtils.toHex(template.getContent(AuthenticationTemplate.CHALLENGE_TAG))
                            .substring(0, 16) + "...");
                } else if (template.containsTag(AuthenticationTemplate.ENCRYPTED_CERTIFICATE)) {
                    state = String.format(" (3/3): Encrypted card certificate: %s", HexUtils.toHex(template.getContent(AuthenticationTemplate.ENCRYPTED_CERTIFICATE))
                            .substring(0, 16) + "...");
                }
            }
            return String.format("%sGeneral Authenticate Terminal AKE%s KeyRef: %02X", apiState, state, cmd.getHeader()[3]);
        } else if (matchesCommand(SeosApduFactory.adminSelectAdfCommand(NO_OIDS), cmd)) {
            return String.format("%sAdmin Select ADF by OID's %s", apiState, formatOids(cmd.getData()));
        } else if (matchesCommand(SeosApduFactory.clearFileSystemCommand(), cmd)) {
            return String.format("%sClear filesystem", apiState);
        } else if (matchesCommand(SeosApduFactory.initializeFileSystemCommand(new byte[0]), cmd)) {
            return String.format("%sInitialize filesystem. Parameters: %s", apiState, HexUtils.toHex(cmd.getData()));
        }
        // Commands matching no branch are logged in full as hex, still with the flag prefix.
        return String.format("%sUnknown command: %s", apiState, cmd.toHexString());
    }

    /**
     * Reads consecutive objects until readObject returns null, and joins their dotted forms with
     * "|". An IOException gives "unable to parse". A non-OID object fails the cast, and that
     * exception is left to the caller's catch.
     */
    private static String formatOids(byte[] data) {
        SeosInputStream is = new SeosInputStream(data);
        List<String> ids = new ArrayList<>();
        Oid o;
        try {
            while ((o = (Oid) is.readObject()) != null) {
                ids.add(oidToString(o));
            }
        } catch (IOException e) {
            return "unable to parse";
        }
        return join("|", ids);
    }

    private static String oidToString(final Oid oid) {
        // tlvEncode yields the encoded object identifier, which BouncyCastle parses to produce the
        // dotted-decimal string.
        ASN1ObjectIdentifier o = ASN1ObjectIdentifier.getInstance(oid.tlvEncode());
        return o.getId();
    }

    private static boolean hasData(final ApduCommand cmd) {
        // A null body and a zero-length body are both treated as "no data".
        return cmd.getData() != null && cmd.getData().length > 0;
    }

    private static SeosObject readDataObject(final ApduCommand cmd) {
        if (hasData(cmd)) {
            try {
                return new SeosInputStream(cmd.getData()).readObject();
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    private static AuthenticationTemplate parseAuthTemplate(final ApduCommand cmd) {
        if (hasData(cmd)) {
            try {
                // Any parse exception is swallowed so callers only have to handle null.
                return AuthenticationTemplate.parse(cmd.getData());
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Describe the response by returning a String with status word and length of the data payload
     */
    public static String describeResponse(final ApduResult response) {
        // Catch-all counterpart of the byte-array overload, for when an already-parsed result
        // fails during formatting.
        try {
            return formatResponse(response);
        } catch (Exception e) {
            return String.format("Encountered %s while processing R-APDU for log", e.getClass().getSimpleName());
        }
    }

    private static String formatResponse(final ApduResult response) {
        // The payload suffix appears only when the response has data.
        String state = response.hasData() ? String.format(" (payload: %d bytes)", response.data().length) : "";
        String status = response.status().toString();
        // Keeps only the text between the first "(" and the first ")" of the status string, and
        // renames "No Error" to "OK". A status string without parentheses makes substring throw,
        // which describeResponse catches.
        status = status.substring(status.indexOf("("), status.indexOf(")")).replace("(", "").replace(")", "").replace("No Error", "OK");
        status += " (" + response.status().toHexString() + ")";
        return status + state;
    }

    public static String describeCommand(final byte[] cmd) {
        ApduCommand apdu;
        try {
            // Parse failures report the raw bytes in hex. A successful parse is handed to the
            // object overload with its own catch-all.
            apdu = ApduCommand.parse(cmd);
        } catch (Exception e) {
            return String.format("Encountered %s while parsing %s for log", e.getClass().getSimpleName(), HexUtils.toHex(cmd));
        }
        return describeCommand(apdu);
    }

    private static String join(CharSequence delimiter, Iterable<?> values) {
        StringBuilder result = new StringBuilder();
        // The delimiter goes only between elements, so an empty iterable gives "" and a single
        // element gives no delimiter.
        for (Iterator<?> iter = values.iterator(); iter.hasNext(); ) {
            result.append(iter.next());
            if (iter.hasNext()) result.append(delimiter);
        }
        return result.toString();
    }

    private static boolean headerMatches(final ApduCommand commandType, final ApduCommand assertCmd) {
        // The reference is rebuilt with the incoming command's secure-messaging and chaining
        // flags, so those flags cannot cause a header mismatch.
        ApduCommand referenceCommand = commandType.copyWithoutData(assertCmd.usesSecureMessaging(), assertCmd.isChained());
        byte[] commandTypeHeader = referenceCommand.getHeader();
        byte[] cmdHeader = assertCmd.getHeader();
        return Arrays.equals(cmdHeader, commandTypeHeader);
    }

    private static boolean matchesCommand(final ApduCommand commandType, final ApduCommand commandToCompare) {
        ApduCommand referenceCommand = commandType.copyWithoutData(commandToCompare.usesSecureMessaging(), commandToCompare.isChained());
        byte[] commandTypeHeader = referenceCommand.getHeader();
        byte[] apduHeader = commandToCompare.getHeader();

        // An exact header match wins. Otherwise only the first three header bytes are compared, so
        // a P2 difference, such as a key reference or option bits, still matches.
        if (Arrays.equals(apduHeader, commandTypeHeader)) return true;
        // Otherwise match on CLA, INS and P1 only, ignoring P2
        return Arrays.equals(new byte[]{commandTypeHeader[0], commandTypeHeader[1], commandTypeHeader[2]}, new byte[]{apduHeader[0], apduHeader[1], apduHeader[2]});
    }
}
