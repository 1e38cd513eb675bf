/*
 * Turns the server's setup-command JSON into the concrete command class: the text is parsed once
 * into a tree, commandType is read from it as the enum, and the same tree is then bound to
 * AkeCommand or PollForMoreData.
 */
package app.secure;

import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/** Reads a setup command from the server's JSON into the subclass its commandType names. */
final class CommandParser {

    private CommandParser() {
    }

    static SetupCommand parse(String json) {
        Gson gson = new Gson();
        JsonObject object = gson.fromJson(json, JsonObject.class);
        SetupCommand.CommandType type = gson.fromJson(object.get("commandType"), SetupCommand.CommandType.class);
        if (type == SetupCommand.CommandType.AKE) {
            return gson.fromJson(object, AkeCommand.class);
        }
        if (type == SetupCommand.CommandType.POLL) {
            return gson.fromJson(object, PollForMoreData.class);
        }
        // A missing or unrecognised commandType ends here.
        throw new IllegalArgumentException("Unknown setup command type: " + object.get("commandType"));
    }
}
