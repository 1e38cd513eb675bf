/*
 * Holds the outgoing fragments of one message and a cursor into them. load and loadCommand replace
 * the list through the splitter and rewind the cursor, next hands out fragments in order, and
 * isExhausted and isAtStart report where the cursor stands.
 */
package app.secure;

import java.util.ArrayList;
import java.util.List;

public class FragmentBuffer {
    private int fragmentIndex;
    private List<LockProfileFragment> fragments = new ArrayList<>();

    public int getFragmentIndex() {
        return this.fragmentIndex;
    }

    public void load(byte[] data, BleSecurityConfig splitter) {
        this.fragments = splitter.split(data);
        this.fragmentIndex = 0;
    }

    public void setFragmentIndex(int fragmentIndex) {
        // Rejects any index from the list size upward; with three fragments, 3 throws.
        if (fragmentIndex >= this.fragments.size()) {
            throw new IllegalArgumentException("Specified fragment number exceeds number of available fragments");
        } else {
            this.fragmentIndex = fragmentIndex;
        }
    }

    public LockProfileFragment next() {
        // Callers check isExhausted first, because past the end List.get throws.
        return this.fragments.get(this.fragmentIndex++);
    }

    public boolean isExhausted() {
        return this.fragmentIndex == this.fragments.size();
    }

    public void loadCommand(LockProfileMessage command, BleSecurityConfig splitter) {
        this.fragments = splitter.splitCommand(command);
        this.fragmentIndex = 0;
    }

    public void clear() {
        this.fragments = new ArrayList<>();
        this.fragmentIndex = 0;
    }

    public boolean isAtStart() {
        return this.fragmentIndex == 0 && !this.fragments.isEmpty();
    }
}
