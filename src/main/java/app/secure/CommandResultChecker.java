package app.secure;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.commands.CommandResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a failed command result into an exception.
 */
public final class CommandResultChecker {

    private static final Logger log = LoggerFactory.getLogger(CommandResultChecker.class);

    private CommandResultChecker() {
    }

    /**
     * Checks the result of a command and throws a SecureElementException.
     *
     * @param commandResult the result of the command
     * @param command       the name of the command
     * @throws SecureElementException if the status is FAILED.
     */
    public static void checkCommandResult(final CommandResult commandResult,
        final String command) {
        // Only the FAILED status throws; every other status passes silently.
        if (commandResult.status() == CommandResult.Status.FAILED) {
            String message =
                command + " failed with StatusWord: " + commandResult.statusWord();
            // The status word is placed both in the message and on the exception, so callers can
            // branch on it.
            throw new SecureElementException(message,
                commandResult.statusWord());
        }
    }
}
