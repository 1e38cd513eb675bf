package app.secure;

import com.assaabloy.seos.access.apdu.ApduCommand;

import java.util.ArrayList;
import java.util.List;

/** The APDUs of a server's offline script, in order. */
public class ApduBatch {
    private final List<ApduCommand> commands;

    private ApduBatch(List<ApduCommand> commands) {
        this.commands = commands;
    }

    /** From the hex APDUs of a server command. */
    public static ApduBatch fromApdus(List<String> apdus) {
        List<ApduCommand> commands = new ArrayList<>();
        for (String apdu : apdus) {
            commands.add(ApduCommand.parseHexString(apdu));
        }
        return new ApduBatch(commands);
    }

    public List<ApduCommand> getCommands() {
        return commands;
    }
}
