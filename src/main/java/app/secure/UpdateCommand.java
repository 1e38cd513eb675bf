package app.secure;

/** The analytics event of a key updated by the server's UPDATE command. */
public class UpdateCommand extends TrackingEvent {
    public UpdateCommand() {
        super(EventInfo.EventKind.KEY_UPDATED);
    }
}
