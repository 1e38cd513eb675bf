package app.secure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Splits messages into lock-profile fragments that fit one GATT write, and parses fragments. A
 * fragment is a header byte (type in the top three bits, counter in the low five) and a body. The
 * counter numbers the fragments of one message from 0, wrapping after COUNTER_MAX.
 */
public class BleSecurityConfig {
    private static final int DEFAULT_MTU = 23;
    /** The ATT opcode and handle that each write spends from the MTU. */
    private static final int ATT_OVERHEAD = 3;

    private int fragmentSize = DEFAULT_MTU - ATT_OVERHEAD;

    public void updateMtu(int mtu) {
        fragmentSize = mtu - ATT_OVERHEAD;
    }

    public LockProfileFragment parseFragment(byte[] bytes) {
        return new LockProfileFragment(LockProfileFragment.FragmentType.fromByte(bytes[0]),
                bytes[0] & LockProfileFragment.COUNTER_MAX, Arrays.copyOfRange(bytes, 1, bytes.length));
    }

    public List<LockProfileFragment> split(byte[] data) {
        int bodySize = fragmentSize - 1;
        int count = Math.max(1, (data.length + bodySize - 1) / bodySize);
        List<LockProfileFragment> fragments = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            LockProfileFragment.FragmentType type;
            if (count == 1) {
                type = LockProfileFragment.FragmentType.STAND_ALONE;
            } else if (i == 0) {
                type = LockProfileFragment.FragmentType.INITIAL;
            } else if (i == count - 1) {
                type = LockProfileFragment.FragmentType.FINAL;
            } else {
                type = LockProfileFragment.FragmentType.INTERMEDIATE;
            }
            byte[] body = Arrays.copyOfRange(data, i * bodySize, Math.min(data.length, (i + 1) * bodySize));
            fragments.add(new LockProfileFragment(type, i % (LockProfileFragment.COUNTER_MAX + 1), body));
        }
        return fragments;
    }

    public List<LockProfileFragment> splitCommand(LockProfileMessage command) {
        if (command.isEot()) {
            return Collections.singletonList(new LockProfileFragment(LockProfileFragment.FragmentType.EXTENSION, 1, command.getData()));
        }
        return split(command.getData());
    }
}
