/*
 * Maps code points 0 to 127 to the same offsets. getCodePoint wraps any code into that range, so
 * 130 gives 2 and -1 gives 127.
 */
package app.secure;

/** Code points 0..127, the one-byte range, kept as they are. */
public final class OneByteRange extends CodePointRange {
    private static final int RANGE = 128;

    @Override
    public boolean isSupported(int codePoint) {
        return codePoint >= 0 && codePoint < RANGE;
    }

    @Override
    public int getLength() {
        return RANGE;
    }

    @Override
    public int getOffset(int codePoint) {
        return codePoint;
    }

    @Override
    public int getCodePoint(int code) {
        return Math.floorMod(code, RANGE);
    }
}
