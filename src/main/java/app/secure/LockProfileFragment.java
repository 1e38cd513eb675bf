/*
 * Models one fragment of a lock-profile message: a header byte whose top three bits give the
 * fragment type and whose low five bits hold a counter, followed by the body bytes. toBytes builds
 * that wire form, and FragmentType.fromByte recovers the type from a header byte. Two fragments
 * are equal when type, counter and body contents match.
 */
package app.secure;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;

public class LockProfileFragment {

    /**
     * Largest value that fits in the five counter bits below the type bits.
     */
    public final static int COUNTER_MAX = 31;

    public final static int FLAG_FIRST = 0b0001;
    public final static int FLAG_SECOND = 0b0010;
    public final static int FLAG_THIRD = 0b0100;
    public final static int FLAG_FOURTH = 0b1000;

    private final int counter;
    private final byte[] body;
    private final FragmentType type;

    public LockProfileFragment(FragmentType type, int counter, byte ... body) {

        if (counter > COUNTER_MAX) {
            throw new IllegalArgumentException("Counter value must fit into five bits");
        }

        this.type = type;
        this.counter = counter;
        // The body array is stored as passed, without copying.
        this.body = body;
    }

    public byte[] getBody() {
        return ArrayUtils.copy(body);
    }

    public FragmentType getType() {
        return type;
    }

    public boolean isExtension() {
        // True only for an EXTENSION fragment whose counter is 1.
        return type == FragmentType.EXTENSION && counter == 0b001;
    }

    public byte[] toBytes() {
        byte[] out = new byte[body.length + 1];

        // Example: FINAL (0x40) with counter 5 gives header 0x45; EXTENSION (0xE0) with counter 1
        // gives 0xE1. The body follows, so the output is one byte longer than the body.
        out[0] = (byte) ((FragmentType.toHeaderByte(type)) | (byte) counter & 0xff);
        System.arraycopy(body, 0, out, 1, body.length);

        return out;
    }

    public int getCounter() {
        return counter;
    }

    public enum FragmentType {
        INITIAL((byte) 0x80),
        INTERMEDIATE((byte) 0x00),
        FINAL((byte) 0x40),
        STAND_ALONE((byte) 0xC0),
        EXTENSION((byte) 0xE0);

        private static final byte HEADER_MASK = (byte) 0xE0;
        private final byte headerValue;

        FragmentType(byte headerValue) {
            this.headerValue = headerValue;
        }

        /**
         * Masks the byte with 0xE0 and checks each type in declaration order: 0x45 yields FINAL
         * and 0xE1 yields EXTENSION. Masked values 0x20, 0x60 and 0xA0 match no type and throw.
         */
        public static FragmentType fromByte(byte value) {
            for (FragmentType fragmentType : FragmentType.values()) {
                if (fragmentType.headerValue == (value & HEADER_MASK))  {
                    return fragmentType;
                }
            }
            throw new EnumConstantNotPresentException(FragmentType.class, HexUtils.toHex((byte) (value & HEADER_MASK)));
        }

        public static FragmentType fromName(String name) {
            return Enum.valueOf(FragmentType.class, name);
        }

        public static byte toHeaderByte(FragmentType type) {
            return type.headerValue;
        }
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof LockProfileFragment)) {
            return false;
        }

        LockProfileFragment that = (LockProfileFragment) o;

        if (counter != that.counter) {
            return false;
        }
        // Bodies are compared by content, so separate arrays with the same bytes count as equal.
        if (!Arrays.equals(body, that.body)) {
            return false;
        }
        return type == that.type;

    }

    @Override
    public int hashCode() {
        int result;

        result = (type != null ? type.hashCode() : 0);
        result = 31 * result + counter;
        result = 31 * result + (body != null ? Arrays.hashCode(body) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SeosLockProfileFragment{" +
                "type=" + type +
                ", counter=" + counter +
                ", body=" + HexUtils.toHex(body) +
                '}';
    }



}
