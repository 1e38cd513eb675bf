package app.secure;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.common.invitation.InvitationCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * TSM related entry-point with pre-defined environments.
 */
public class TransportEnvironment extends Environment{

    /**
     * Inclusive upper bound for environment codes.
     */
    private static final int MAX_CODE = 15;

    /**
     * Demo environments.
     */
    private static final TransportEnvironment DEMO = new TransportEnvironment("https://demo-transport.service.example/TransportService/", "Demo",
            1, "sha256/zSOOD+y9x/AzKvPSUn3sY/0jaNAKkBmGmIoPLeUbsRQ=");

    /**
     * Test environments.
     */
    private static final TransportEnvironment TEST = new TransportEnvironment("https://test-transport.service.example/TransportService/", "Test",
            2, "sha256/zSOOD+y9x/AzKvPSUn3sY/0jaNAKkBmGmIoPLeUbsRQ=");

    /**
     * Development environment.
     */
    private static final TransportEnvironment DEV = new TransportEnvironment("https://dev-transport.service.example/TransportService/", "Dev",
            3, "sha256/zSOOD+y9x/AzKvPSUn3sY/0jaNAKkBmGmIoPLeUbsRQ=");

    /**
     * Acceptance environment.
     */
    private static final TransportEnvironment ACCEPTANCE = new TransportEnvironment("https://acceptance.service.example/TransportService/", "Acceptance",
            6, "sha256/zSOOD+y9x/AzKvPSUn3sY/0jaNAKkBmGmIoPLeUbsRQ=");

    /**
     * All known environments.
     */
    public static final List<Environment> ALL_ENVIRONMENTS = Collections.unmodifiableList(Arrays
            .asList(PROD, INTEGRATION, ACCEPTANCE, DEMO, TEST, DEV));

    private TransportEnvironment(final String transportUri, final String displayName, final int code, final String pin) {
       super(transportUri,displayName ,code, pin);
    }

    /**
     * Environments built here are not in ALL_ENVIRONMENTS, so the fromCode and fromDisplayName
     * lookups never return them.
     */
    public TransportEnvironment(final String transportUri, final String displayName, final String pin) {
        super(transportUri,displayName ,pin);
     }

    /**
     * Returns the environment that matches the provided display name.
     *
     * @param displayName Display name of the environment
     * @return Environment that matches the display name provided, returns
     * {@link Environment#NONE} otherwise.
     */
    public static Environment fromDisplayName(final String displayName) {
        // The match is exact and case-sensitive. If several environments share a name, the last in
        // the list wins.
        Environment environment = NONE;

        for (Environment env : ALL_ENVIRONMENTS) {
            if (env.displayName().equals(displayName)) {
                environment = env;
            }
        }

        return environment;
    }

    /**
     * Verifies the given invitation code if it matches the environment.
     *
     * @param invitationCode invitation code
     * @param environment  an environment
     * @throws ApiException if invitation code did not match environment
     */
    public static void verifyCode(final int invitationCode, final Environment environment) throws ApiException {
        if (invitationCode != environment.code()) {
            throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }
    }

    /**
     * Returns the environment that matches the provided code.
     *
     * @param code Code of the environment. Code should be in the range [0,15]. Code 4 is reserved for SDK consumer
     * @return Environment that matches the code
     * @throws IllegalArgumentException if code is 4, is outside of range [0,15] or if no environment with that code is found
     */
    public static Environment fromCode(int code) {
        // Code 4 is rejected before the range check, so it gets its own message.
        if (code == CUSTOM_CODE) {
            throw new IllegalArgumentException(
                    "Cannot create an Environment with code 4"
                            + " since this environment code"
                            + " is reserved for SDK consumer");
        }
        if (code < 0 || code > MAX_CODE) {
            throw new IllegalArgumentException("Environment code must be between 0 and 15");
        }

        Environment environment = null;
        // For example, fromCode(6) returns ACCEPTANCE. A code in range with no environment, such
        // as 5, throws below.
        for (Environment env : ALL_ENVIRONMENTS) {
            if (env.code() == code) {
                environment = env;
            }
        }

        if(environment == null) {
            throw new IllegalArgumentException("No environment found with code: " + code);
        }

        return environment;
    }

    public static void verifyInvitationCode(final Environment environment, final String invitationCode) throws ApiException {
        verifyCode(InvitationCode.environmentFromCode(invitationCode), environment);
    }

    public static Environment fromInvitationCode(final String invitationCode) throws ApiException {
        final Environment environment;
        // Every IllegalArgumentException from fromCode becomes UNKNOWN_INVITATION_CODE: reserved,
        // out-of-range or unknown codes.
        try {
            environment = fromCode(InvitationCode.environmentFromCode(invitationCode));
        } catch (IllegalArgumentException e) {
            throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }
        return environment;
    }

    public static void verifyEndpoint(final Environment environment, final EndpointInfo endpointInfo) throws ApiException {
        // Only personalized endpoints are checked. An unpersonalized endpoint matches any
        // environment.
        if (endpointInfo.isPersonalized() && endpointInfo.getEnvironmentCode() != environment.code()) {
            throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }
    }
}
