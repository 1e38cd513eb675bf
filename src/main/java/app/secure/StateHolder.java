package app.secure;

import com.licel.jcardsim.base.TransientMemory;

/** The card's transient arrays; flushing zeroes them as a card reset does. */
public class StateHolder extends TransientMemory {

    public void flush() {
        clearOnReset();
    }
}
