package app.secure;

import com.assaabloy.seos.access.apdu.ApduResult;

import java.util.ArrayList;
import java.util.List;

/** The answers to an offline script, one a command. */
public class ApduBatchResponse {
    private final List<ApduResult> responses;

    public ApduBatchResponse(List<ApduResult> responses) {
        this.responses = responses;
    }

    /** The answers as hex, data and status word, for the server's acknowledgement. */
    public List<String> getResponseApdus() {
        List<String> apdus = new ArrayList<>();
        for (ApduResult response : responses) {
            apdus.add(response.toHexString());
        }
        return apdus;
    }
}
