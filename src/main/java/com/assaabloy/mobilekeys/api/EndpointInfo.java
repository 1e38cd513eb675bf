/*
 * Value object built whole by its constructor and read back through getters that return each field
 * unchanged, with nothing parsed or checked. Algorithm wraps the integer id for the hash and
 * encryption algorithms. isPersonalized is the only derived answer, comparing seosId against the
 * string "0".
 */
package com.assaabloy.mobilekeys.api;

/**
 * What the Seos applet and the server's personalization tell of this endpoint. An endpoint is
 * personalized once the server has given it a Seos ID other than "0".
 */
public class EndpointInfo {

    /** An algorithm the applet uses, by the id it reports. */
    public static final class Algorithm {
        /**
         * Kept as the applet reported it; no range or known-id check is made.
         */
        private final int algorithmId;

        public Algorithm(int algorithmId) {
            this.algorithmId = algorithmId;
        }

        public int algorithmId() {
            return algorithmId;
        }
    }

    private final String endpointId;
    private final String seosId;
    private final String username;
    private final String directDownloadURL;
    /**
     * The only numeric top-level field; it is stored and returned without interpretation.
     */
    private final int environmentCode;
    private final String server;
    private final Algorithm hashAlgorithm;
    private final Algorithm encryptionAlgorithm;
    private final String allocatedFileSystemSize;
    private final String endpointAppVersion;
    private final String toolsVersion;
    private final String fileSystemVersion;

    /**
     * Takes all twelve values as given, with no null or format checks; sizes and versions stay
     * strings as received.
     */
    public EndpointInfo(String endpointId, String seosId, String username, String directDownloadURL,
                        int environmentCode, String server, Algorithm hashAlgorithm,
                        Algorithm encryptionAlgorithm, String allocatedFileSystemSize,
                        String endpointAppVersion, String toolsVersion, String fileSystemVersion) {
        this.endpointId = endpointId;
        this.seosId = seosId;
        this.username = username;
        this.directDownloadURL = directDownloadURL;
        this.environmentCode = environmentCode;
        this.server = server;
        this.hashAlgorithm = hashAlgorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.allocatedFileSystemSize = allocatedFileSystemSize;
        this.endpointAppVersion = endpointAppVersion;
        this.toolsVersion = toolsVersion;
        this.fileSystemVersion = fileSystemVersion;
    }

    /**
     * True only for a non-null seosId not exactly equal to "0": null and "0" give false, while
     * "00" or " 0" give true, since the test is plain string equality.
     */
    public boolean isPersonalized() {
        return seosId != null && !seosId.equals("0");
    }

    public String getEndpointId() {
        return endpointId;
    }

    public String getSeosId() {
        return seosId;
    }

    public String getUsername() {
        return username;
    }

    public String getDirectDownloadURL() {
        return directDownloadURL;
    }

    public int getEnvironmentCode() {
        return environmentCode;
    }

    public String getServer() {
        return server;
    }

    public Algorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public Algorithm getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public String getAllocatedFileSystemSize() {
        return allocatedFileSystemSize;
    }

    public String getEndpointAppVersion() {
        return endpointAppVersion;
    }

    public String getToolsVersion() {
        return toolsVersion;
    }

    public String getFileSystemVersion() {
        return fileSystemVersion;
    }
}
