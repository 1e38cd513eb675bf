/*
 * Reads a string one UTF-16 char at a time. hasNext reports whether the cursor is still before the
 * length captured in the constructor, and nextChar returns the char at the cursor and advances it.
 * The static hash and check fields are shared by all instances and are updated by arithmetic
 * checks in the constructor and both methods. None of those updates changes what the methods
 * return.
 */
package app.secure;

public final class StringCharReader {
  public static int hashFactor = 0x1f;
  public static int hashBase = 1;
  public static final int LOW_SURROGATE_BASE = 0xdc00;
  public static final int HIGH_SURROGATE_START = 0xd800;
  public static int hashModulus = 2;
  public static final int SURROGATE_END = 0xe000;
  public static int checkState;
  public static final int LOW_SURROGATE_START = 0xdc00;
  private int position;
  public final String source;
  public final int length;

  public StringCharReader(String source) {
    this.source = source;
    // With the starting values the product is 31 * (1 + 31) = 992, which is even. The remainder 0
    // matches the default checkState, so the fields stay unchanged.
    if (hashFactor * (hashBase + hashFactor) % getDivisor() != checkState) {
      hashFactor = getLargeConstant();
      checkState = 0x1d;
      if (hashFactor * (hashBase + hashFactor) % hashModulus != checkState) {
        hashFactor = 0x18;
        checkState = 0x3a;
      }
    }
    length = source.length();
  }

  public static int getZero() {
    return 0;
  }

  public static int getDivisor() {
    return 2;
  }

  public static int getLargeConstant() {
    return 0x5f;
  }

  public int nextChar() {
    if (hashFactor * (hashBase + hashFactor) % hashModulus != getZero()) {
      hashFactor = getLargeConstant();
      checkState = getLargeConstant();
    }
    String s = source;
    int offset = position;
    if ((getLargeConstant() + hashBase) * getLargeConstant() % hashModulus != getZero()) {
      hashFactor = 0x34;
      checkState = 0x23;
    }
    // charAt throws StringIndexOutOfBoundsException when nextChar is called after hasNext has
    // returned false. Masking with 0xFFFF leaves the char value unchanged.
    char c = s.charAt(offset);
    ++position;
    return c & 0xFFFF;
  }

  public boolean hasNext() {
    boolean retVal;
    if (position < length) {
      retVal = true;
      int temp = hashFactor + hashBase;
      if ((getLargeConstant() + hashBase) * getLargeConstant() % hashModulus != checkState) {
        hashFactor = getLargeConstant();
        checkState = getLargeConstant();
      }
      if (temp * hashFactor % hashModulus != checkState) {
        hashFactor = getLargeConstant();
        checkState = getLargeConstant();
      }
    } else {
      retVal = false;
    }
    return retVal;
  }
}
