package app.secure;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the endpoint data object from the Seos applet (GET DATA 00EE of app.secure.CryptoApplet):
 * the values the server's setup wrote (Seos ID, endpoint ID, download URL, environment code) and
 * any of the applet's own (username, algorithms, versions, file system size) it holds. Each value is a TLV: one tag byte, one length byte, UTF-8
 * text.
 */
public class EndpointInfoFetcher {
    /** GET DATA of the endpoint data object. */
    static final String GET_ENDPOINT_DATA = "80CB00EE00";

    static final int TAG_SEOS_ID = 0x01;
    static final int TAG_ENDPOINT_ID = 0x02;
    static final int TAG_USERNAME = 0x03;
    static final int TAG_DOWNLOAD_URL = 0x04;
    static final int TAG_ENVIRONMENT_CODE = 0x05;
    static final int TAG_HASH_ALGORITHM = 0x10;
    static final int TAG_ENCRYPTION_ALGORITHM = 0x11;
    static final int TAG_FILE_SYSTEM_SIZE = 0x12;
    static final int TAG_APPLET_VERSION = 0x13;
    static final int TAG_TOOLS_VERSION = 0x14;
    static final int TAG_FILE_SYSTEM_VERSION = 0x15;

    private final SeosSessionManager sessionManager;
    private final Environment environment;

    /** The device info is taken for the callers' sake; what it stores comes from this fetch. */
    public EndpointInfoFetcher(SeosSessionManager sessionManager, DeviceInfo deviceInfo, Environment environment) {
        this.sessionManager = sessionManager;
        this.environment = environment;
    }

    public EndpointInfo fetch() throws ApiException {
        ReaderSession session = sessionManager.openReaderSession(sessionManager.getAppletAid(), false);
        try {
            ApduResult result = session.process(ApduCommand.parseHexString(GET_ENDPOINT_DATA));
            // Before setup the applet holds no endpoint data: an endpoint without a Seos ID.
            if (!result.isValidStatus() && result.status() != StatusWord.REFERENCED_DATA_NOT_FOUND) {
                throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, "Reading endpoint data failed: " + result.toHexString());
            }
            byte[] response = HexUtils.toBytes(result.toHexString());
            Map<Integer, String> values = readValues(response, response.length - 2);
            String environmentCode = values.get(TAG_ENVIRONMENT_CODE);
            return new EndpointInfo(values.get(TAG_ENDPOINT_ID), values.get(TAG_SEOS_ID), values.get(TAG_USERNAME),
                values.get(TAG_DOWNLOAD_URL),
                environmentCode == null ? environment.code() : Integer.parseInt(environmentCode),
                environment.url(), algorithm(values.get(TAG_HASH_ALGORITHM)),
                algorithm(values.get(TAG_ENCRYPTION_ALGORITHM)), values.get(TAG_FILE_SYSTEM_SIZE),
                values.get(TAG_APPLET_VERSION), values.get(TAG_TOOLS_VERSION), values.get(TAG_FILE_SYSTEM_VERSION));
        } finally {
            session.close();
        }
    }

    private static EndpointInfo.Algorithm algorithm(String id) {
        return new EndpointInfo.Algorithm(id == null ? 0 : Integer.parseInt(id));
    }

    /** The TLVs of data[0, end); a later value under the same tag wins. */
    static Map<Integer, String> readValues(byte[] data, int end) {
        Map<Integer, String> values = new HashMap<>();
        for (int offset = 0; offset + 2 <= end; offset += 2 + (data[offset + 1] & 0xFF)) {
            int length = data[offset + 1] & 0xFF;
            values.put(data[offset] & 0xFF, new String(data, offset + 2, length, StandardCharsets.UTF_8));
        }
        return values;
    }
}
