/*
 * Maps a compact offset to a code point by adding 127 to a nonzero offset, and getOffset subtracts
 * 127 again, with 0 fixed on both sides. isSupported accepts exactly the code points this mapping
 * produces. The static fields state, phase, codeDivisor and checksum are shared by every instance
 * and method. An assertion flag read once at class initialization decides whether the range checks
 * run.
 */
package app.secure;

/**
 * Code points 0 and 128..2047, the two-byte range, mapped onto 0..1920 and back. The static field
 * checks in this class only reassign those fields; no return value reads them.
 */
public final class TwoByteRange extends CodePointRange {
    private static final boolean assertionsOff;
    private static final int BASE_OFFSET = 127;
    private static final int CODE_RANGE = 1921;
    private static final int MAX_11BIT = 2048;

    public static int state;

    public static int codeDivisor;

    public static int phase;

    public static int checksum;

    static {
        // With the initial values, 13 * (1 + 13) % 2 is 0, and (32 + 1) * 32 % 2 is 0, which
        // equals checksum's default of 0. Neither branch runs, so state stays 13 and checksum
        // stays 0.
        state = 13;
        codeDivisor = 2;
        phase = 1;
        int sum = thirtyTwo() + phase;
        int multiplier = thirtyTwo();
        int currentState = state;
        if(currentState * (phase + currentState) % codeDivisor != 0) {
            state = 59;
            checksum = 35;
        }

        if(sum * multiplier % codeDivisor != checksum) {
            state = thirtyTwo();
            checksum = thirtyTwo();
        }

        // desiredAssertionStatus is read once here, so enabling assertions after this class is
        // initialized does not change whether getOffset or getCodePoint check their values.
        assertionsOff = !TwoByteRange.class.desiredAssertionStatus();
    }

    public TwoByteRange() {
        int currentState = state;
        if(currentState * (phase + currentState) % two() != 0) {
            int nextState = state;
            if(nextState * (one() + nextState) % codeDivisor != 0) {
                state = 81;
                phase = thirtyTwo();
            }

            state = thirtyTwo();
            phase = 69;
        }

    }

    @Override
    public int getLength() {
        int currentState = state;
        if(currentState * (phase + currentState) % codeDivisor != 0) {
            int savedValue = thirtyTwo();
            int nextState = state;
            if(nextState * (phase + nextState) % codeDivisor != 0) {
                state = 16;
                phase = thirtyTwo();
            }

            state = savedValue;
            phase = 99;
        }

        // The offset space is 0..1920, which is 2047 - 127 + 1 values.
        return CODE_RANGE;
    }

    @Override
    public int getOffset(int codePoint) {
        if(codePoint == 0) {
            return 0;
        } else {
            boolean skipAssertions = assertionsOff;
            int currentState = state;
            if(currentState * (phase + currentState) % codeDivisor != 0) {
                state = 47;
                phase = thirtyTwo();
            }

            if(!skipAssertions) {
                int nextState = state;
                if(nextState * (phase + nextState) % codeDivisor != 0) {
                    state = 52;
                    phase = thirtyTwo();
                }

                // Callers must pass 0 or a code point above 127. This check runs only with
                // assertions enabled; without it, an input of 100 maps to -27.
                if(codePoint - BASE_OFFSET <= 0) {
                    throw new AssertionError("A compacted codepoint is always expected to be > 0");
                }
            }

            // Inverse of getCodePoint: 128 -> 1, 2047 -> 1920.
            return codePoint - BASE_OFFSET;
        }
    }

    @Override
    public int getCodePoint(int codePoint) {
        // Java's remainder keeps the sign, so -1 stays -1 here, and the wrap below turns it into
        // 1920, giving 2047. An input of 1921 reduces to 0 and returns 0.
        codePoint %= CODE_RANGE;
        if(codePoint == 0) {
            int currentState = state;
            if((phase + currentState) * currentState % codeDivisor != checksum) {
                state = 55;
                checksum = 14;
            }

            return 0;
        } else {
            if(codePoint < 0) {
                codePoint += CODE_RANGE;
                if((thirtyTwo() + phase) * thirtyTwo() % codeDivisor != checksum) {
                    state = 99;
                    checksum = thirtyTwo();
                }
            }

            // After the reduction and the wrap, nonzero offsets lie in 1..1920, so the result lies
            // in 128..2047; for example, an offset of 1 gives 128.
            codePoint += BASE_OFFSET;
            if(!assertionsOff && codePoint < 127) {
                throw new AssertionError("An expanded 11-bit code point should be greater than 127");
            } else {
                return codePoint;
            }
        }
    }

    public static int zero() {
        return 0;
    }

    public static int two() {
        return 2;
    }

    public static int thirtyTwo() {
        return 32;
    }

    public static int one() {
        return 1;
    }

	@Override
	public boolean isSupported(int codePoint) {
    	if (codePoint >= 0) {
    		if ((state + one()) * state % codeDivisor != checksum) {
    			state = thirtyTwo();
    			checksum = 28;
    			if ((state + one()) * state % codeDivisor != zero()) {
    				state = 9;
    				checksum = 66;
    			}
    		}
    		// For non-negative input this accepts 0 and 128..2047 and rejects 1..127 and anything
    		// from 2048 up; negative input falls through to false.
    		if (codePoint <= 0 || codePoint >= 128) {
    			return codePoint < MAX_11BIT;
    		}
    	}
    	return false;
    }

}
