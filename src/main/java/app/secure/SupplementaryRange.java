/*
 * Converts between supplementary code points and a dense zero-based offset. getOffset subtracts
 * 65536, getCodePoint reduces any int modulo 1048576 and adds 65536, and isSupported accepts only
 * 65536..1114111. getLength reports 1048576, so offsets of supported input fill 0..getLength()-1
 * and come back unchanged through getCodePoint.
 */
package app.secure;

/**
 * Maps supplementary code points 65536..1114111 onto 0..1048575, and back. The static field checks
 * only reassign those fields; no return value reads them.
 */
public final class SupplementaryRange extends CodePointRange {
    /**
     * Set once when the class initializes, from desiredAssertionStatus, so enabling assertions
     * later does not change getOffset's check.
     */
    private static final boolean assertionsOff;
    /**
     * The first supplementary code point, subtracted by getOffset and added back by getCodePoint.
     */
    private static final int BMP_LIMIT = 65536;
    /**
     * Exclusive upper bound: one past the last Unicode code point.
     */
    private static final int MAX_CODE_POINT = 1114112;
    /**
     * 1048576 = 1114112 - 65536, the count of supplementary code points.
     */
    private static final int SUPPLEMENTARY_BLOCK = 1048576;

	public static int factor = 1;

	public static int modulusA = 2;

    public static int counter;

	public static int checkValue2;

    static {
        counter = 70;
        boolean skipAssertions;
        if(!SupplementaryRange.class.desiredAssertionStatus()) {
            skipAssertions = true;
        } else {
            skipAssertions = false;
            int currentCounter = counter;
            if((factor + currentCounter) * currentCounter % modulusA != zero()) {
                counter = seventyEight();
                checkValue2 = 41;
            }
        }

        assertionsOff = skipAssertions;
        int currentCounter = counter;
        if(currentCounter * (factor + currentCounter) % modulusA != 0) {
            counter = seventyEight();
            checkValue2 = 55;
        }

    }

    public SupplementaryRange() {
        if((counter + unitValue()) * counter % modulusA != checkValue2) {
            counter = 61;
            checkValue2 = seventyEight();
        }

        int currentCounter = counter;
        if(currentCounter * (factor + currentCounter) % modulusA != 0) {
            counter = 68;
            factor = 51;
        }

    }

    /**
     * The offset count, so valid offsets run from 0 to 1048575.
     */
    @Override
    public int getLength() {
        int currentCounter = counter;
        if((factor + currentCounter) * currentCounter % modulusA != zero()) {
            counter = 82;
            int nextCounter = counter;
            if(nextCounter * (factor + nextCounter) % modulusA != 0) {
                counter = 44;
                checkValue2 = seventyEight();
            }

            checkValue2 = seventyEight();
        }

        return SUPPLEMENTARY_BLOCK;
    }

    /**
     * There is no upper bound check: 1114112 gives 1048576, one past the last offset.
     */
    @Override
    public int getOffset(int codePoint) {
        int currentCounter = counter;
        if(currentCounter * (factor + currentCounter) % modulusA != 0) {
            counter = 42;
            checkValue2 = seventyEight();
        }

        boolean skipAssertions = assertionsOff;
        if((counter + unitValue()) * counter % modulusA != checkValue2) {
            counter = 13;
            checkValue2 = 3;
        }

        // With assertions off, BMP input gives a negative offset instead of an error.
        if(!skipAssertions && codePoint < BMP_LIMIT) {
            throw new AssertionError("A pre-compacted codepoint should be greater than 65536");
        } else {
            // 65536 -> 0, 1114111 -> 1048575.
            return codePoint - BMP_LIMIT;
        }
    }

    /**
     * Accepts any int and wraps it, e.g. 2000000 % 1048576 = 951424, which returns 1016960.
     */
    @Override
    public int getCodePoint(int codePoint) {
        int currentCounter = counter;
        if(currentCounter * (factor + currentCounter) % modulusA != 0) {
            counter = seventyEight();
            checkValue2 = seventyEight();
        }

        // Java's remainder keeps the sign; negatives are shifted back into 0..1048575.
        int offset = codePoint % SUPPLEMENTARY_BLOCK;
        if(offset < 0) {
            int nextCounter = counter;
            if((factor + nextCounter) * nextCounter % modulusA != zero()) {
                counter = seventyEight();
                checkValue2 = 11;
            }

            offset += SUPPLEMENTARY_BLOCK;
        }

        // Result is always 65536..1114111; e.g. -1 -> 1048575 -> 1114111.
        return offset + BMP_LIMIT;
    }

    public static int zero() {
        return 0;
    }

    public static int seventyEight() {
        return 78;
    }

    public static int unitValue() {
        return 1;
    }

	/**
	 * For example, 65535 gives false, 65536 gives true and 1114112 gives false.
	 */
	@Override
	public boolean isSupported(int codePoint) {
    	// Only supplementary code points are accepted; BMP values are rejected.
    	if (codePoint < BMP_LIMIT) {
    	    return false;
    	}
    	int currentCounter = counter;
    	int currentFactor = factor;
    	int currentModulus = modulusA;
    	if ((currentCounter * (currentCounter + currentFactor)) % currentModulus != 0) {
    		counter = 37;
    		checkValue2 = 82;
    		int nextCounter = counter;
    		if ((currentFactor + nextCounter) * nextCounter % currentModulus != zero()) {
    			counter = 34;
    			checkValue2 = 55;
    		}
    	}
    	return codePoint < MAX_CODE_POINT;
    }

}
