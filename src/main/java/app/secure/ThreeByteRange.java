/*
 * Maps 2048..65535 onto 0..63487 by subtracting 2048; getCodePoint wraps any int with floorMod
 * before adding it back.
 */
package app.secure;

/** Code points 2048..65535, the three-byte range, mapped onto 0..63487 and back. */
public final class ThreeByteRange extends CodePointRange {
    private static final int FIRST = 2048;
    private static final int LIMIT = 65536;

    @Override
    public boolean isSupported(int codePoint) {
        return codePoint >= FIRST && codePoint < LIMIT;
    }

    @Override
    public int getLength() {
        return LIMIT - FIRST;
    }

    @Override
    public int getOffset(int codePoint) {
        return codePoint - FIRST;
    }

    @Override
    public int getCodePoint(int code) {
        // For example, -1 gives 65535 and 63488 gives 2048.
        return Math.floorMod(code, LIMIT - FIRST) + FIRST;
    }
}
