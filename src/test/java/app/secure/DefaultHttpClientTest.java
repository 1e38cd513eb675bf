/*
 * Runs the endpoint setup exchange through DefaultHttpClient against a CredentialServer that is
 * started before each test and stopped after it. SetupExchange posts the setup request for an
 * invitation code. It records each command the server returns after CommandParser parses it, and
 * answers each one with an OK acknowledgement addressed to the setup-ack URL. Recorder captures
 * whether the MobileKeysCallback saw completion or failure. The round-trip test checks the order
 * and kind of the commands received, and the failure test checks which InternalErrorCode a
 * rejected code and an unreachable server produce.
 */
package app.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupAcknowledge;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.google.gson.Gson;
import credentialserver.CredentialServer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DefaultHttpClientTest {
    /**
     * The server and the successful exchange get the same code; the failure test changes only its
     * first group, so the server rejects it.
     */
    private static final String CODE = "4ABC-DEFG-HJKL-MNPQ";

    private CredentialServer server;

    @Before
    public void startServer() throws Exception {
        // The tests read the address back from server.url() rather than building it from the port
        // argument given here.
        server = new CredentialServer(0, CODE, Collections.emptyList());
        server.start();
    }

    @After
    public void stopServer() {
        // Runs after every test, including failuresMapToErrorCodes, which has already stopped the
        // server itself.
        server.stop();
    }

    @Test
    public void setupCommandsRoundTrip() {
        Recorder recorder = new Recorder();
        SetupExchange exchange = new SetupExchange(server.url(), CODE, recorder);
        // The asserts read the recorder right after this call, so the test relies on
        // notifyCallback delivering the outcome on this thread.
        exchange.execute().notifyCallback();

        assertTrue(recorder.completed);
        SetupCommand ake = exchange.commands.get(0);
        assertEquals(SetupCommand.CommandType.AKE, ake.getCommandType());
        // Only the leading hex of the first APDU in the AKE command is compared.
        assertTrue(((AkeCommand) ake).getCommands().get(0).startsWith("80DB00EE"));
        assertEquals(SetupCommand.CommandType.POLL, exchange.commands.get(1).getCommandType());
        // The count confirms the server sent nothing after the POLL command.
        assertEquals(2, exchange.commands.size());
    }

    @Test
    public void failuresMapToErrorCodes() {
        assertEquals(InternalErrorCode.UNKNOWN_INVITATION_CODE, failureOf(server.url(), "4XYZ-DEFG-HJKL-MNPQ"));
        // The URL is saved before the server stops, so the second exchange targets an address
        // where nothing listens any more, and that yields SERVER_COMMUNICATION_FAILED.
        String url = server.url();
        server.stop();
        assertEquals(InternalErrorCode.SERVER_COMMUNICATION_FAILED, failureOf(url, CODE));
    }

    private static InternalErrorCode failureOf(String url, String code) {
        Recorder recorder = new Recorder();
        new SetupExchange(url, code, recorder).execute().notifyCallback();
        // Each failure path must leave completed false before the error code of the recorded
        // failure is read.
        assertFalse(recorder.completed);
        return recorder.failure.getErrorCode();
    }

    /**
     * Keeps the outcome the callback reports; completed stays false and failure stays null until
     * the matching method runs.
     */
    private static final class Recorder implements MobileKeysCallback {
        boolean completed;
        MobileKeysException failure;

        @Override
        public void handleMobileKeysTransactionCompleted() {
            completed = true;
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException e) {
            failure = e;
        }
    }

    /** Answers each setup command with OK, as the setup does once the applet has run it. */
    private static final class SetupExchange extends ApduExchangeBase {
        final String url;
        final String code;
        /**
         * Filled in the order processCommand is called, so index 0 is the first command the server
         * sent.
         */
        final List<SetupCommand> commands = new ArrayList<>();

        SetupExchange(String url, String code, Recorder recorder) {
            super(new DefaultHttpClient(url), recorder);
            this.url = url;
            this.code = code;
        }

        @Override
        public HttpResponse transmit(HttpClient client) throws ApduTransportException {
            // Posts a fixed access-token body to the setup path for this code; the commands in the
            // reply are the ones that reach processCommand.
            return client.sendRequest(SecureRequests.setupPath(code), "{\"ACCESS_TOKEN\":\"token\"}", HttpClient.HttpMethod.POST);
        }

        @Override
        public CommandAcknowledgement processCommand(String command) {
            SetupCommand setupCommand = CommandParser.parse(command);
            commands.add(setupCommand);
            String ack = new Gson().toJson(new SetupAcknowledge().withCommandStatus(CommandStatus.OK));
            // The acknowledgement URL is built from the base URL, the setup path, the command's
            // own id and the same token, so each ack names the command it answers.
            return new CommandAcknowledgement(ack, SecureRequests.setupAckUrl(url, SecureRequests.setupPath(code), setupCommand.getCommandId(), "token"));
        }

        @Override
        public void onComplete() {
        }
    }
}
