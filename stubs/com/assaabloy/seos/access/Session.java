// Stand-in for the outside Seos access library's session, written from its callers.
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;

/** An established session with the Seos applet. */
public interface Session {
    /** Runs the command; SeosException when it cannot be carried or its answer cannot be read. */
    CommandResult execute(Commands.Command command);

    void close();
}
