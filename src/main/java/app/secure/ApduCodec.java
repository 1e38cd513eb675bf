package app.secure;

import java.io.ByteArrayOutputStream;

/**
 * Joins the fragments of one message from the reader. A message starts with an INITIAL or
 * STAND_ALONE fragment and ends with a FINAL or STAND_ALONE one; a fragment out of order, or one
 * that continues no message, fails the session.
 */
public class ApduCodec {
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private int nextCounter = -1;
    private boolean complete;

    public void feed(LockProfileFragment fragment) {
        LockProfileFragment.FragmentType type = fragment.getType();
        boolean starts = type == LockProfileFragment.FragmentType.INITIAL || type == LockProfileFragment.FragmentType.STAND_ALONE;
        if (starts) {
            reset();
            nextCounter = 0;
        } else if (nextCounter < 0) {
            throw new TimerException("Fragment continues no message: " + fragment, true);
        }
        if (fragment.getCounter() != nextCounter) {
            throw new TimerException("Fragment out of order: " + fragment, true);
        }
        byte[] body = fragment.getBody();
        message.write(body, 0, body.length);
        nextCounter = (nextCounter + 1) % (LockProfileFragment.COUNTER_MAX + 1);
        complete = type == LockProfileFragment.FragmentType.FINAL || type == LockProfileFragment.FragmentType.STAND_ALONE;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Hands out the complete message and starts over.
     */
    public byte[] takeMessage() {
        byte[] data = message.toByteArray();
        reset();
        return data;
    }

    public void reset() {
        message.reset();
        nextCounter = -1;
        complete = false;
    }
}
