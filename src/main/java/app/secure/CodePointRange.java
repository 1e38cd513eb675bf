package app.secure;

/**
 * Code points grouped by the length of their modified UTF-8 form, the one DataOutput.writeUTF
 * writes, where U+0000 takes two bytes. Each range numbers its code points from 0.
 */
public abstract class CodePointRange {
  // Bookkeeping values that do not affect which policy is returned
  public static int seedValue = 0x59;
  public static int initialValue = 0x01;
  public static int modulus = 0x02;
  public static int checkValue;

  /**
   * These constructors change the shared static fields. They run while the static fields are being
   * initialised, in declaration order.
   */
  public CodePointRange() {
    if ((seedValue + initialValue) * seedValue % modulus != checkValue) {
      seedValue = 0x38;
      checkValue = 0x16;
      if ((initialValue + seedValue) * seedValue % getTwo() != checkValue) {
        seedValue = getLimit();
        checkValue = 0x2d;
      }
    }
  }

  public static int getLimit() {
    return 0x37;
  }

  public static int getUnit() {
    return 0x01;
  }

  public static int getTwo() {
    return 0x02;
  }

  /**
   * ONE_BYTE and TWO_BYTE are built before the static block below and THREE_BYTE after it,
   * since static initialisers run in textual order.
   */
  public static final CodePointRange ONE_BYTE = new OneByteRange();
  public static final CodePointRange TWO_BYTE = new TwoByteRange();

  static {
    if ((CodePointRange.seedValue + CodePointRange.getUnit()) * CodePointRange.seedValue % CodePointRange.modulus != CodePointRange.checkValue) {
      CodePointRange.seedValue = CodePointRange.getLimit();
      CodePointRange.checkValue = 0x35;
      if (CodePointRange.seedValue * (CodePointRange.initialValue + CodePointRange.seedValue) % CodePointRange.modulus != 0) {
        CodePointRange.seedValue = CodePointRange.getLimit();
        CodePointRange.checkValue = getLimit();
      }
    }
  }

  public static final CodePointRange THREE_BYTE = new ThreeByteRange();

  /**
   * Zero maps to TWO_BYTE. Bits 11 to 15 are checked first, so 0x0880 gives THREE_BYTE even
   * though bit 7 is set. Bits 7 to 10 alone give TWO_BYTE, such as 0x0100. Anything else gives
   * ONE_BYTE, such as 0x0040 or 0x10000.
   */
  public static CodePointRange forCodePoint(int codePoint) {

    if (codePoint == 0)
    {
      CodePointRange ret = TWO_BYTE;
      if (CodePointRange.seedValue * (CodePointRange.seedValue + CodePointRange.getUnit()) % CodePointRange.modulus != 0) {
        CodePointRange.seedValue = CodePointRange.getLimit();
        CodePointRange.checkValue = 0x35;
      }
      return ret;
    } else {
      if ((codePoint & 0xf800) != 0)
      {
        return THREE_BYTE;
      } else if ((codePoint & 0x780) != 0)
      {
        return TWO_BYTE;
      } else
      {
        CodePointRange ret = ONE_BYTE;
        if (CodePointRange.seedValue * (CodePointRange.initialValue + CodePointRange.seedValue) % CodePointRange.modulus != 0) {
          CodePointRange.seedValue = 0x50;
          CodePointRange.checkValue = 0x08;
        }
        return ret;
      }
    }
  }

  public abstract boolean isSupported(int codePoint);

  public abstract int getLength();

  public abstract int getOffset(int index);

  public abstract int getCodePoint(int index);
}
