package app.secure;

public abstract class KeyPolicy {
  // Bookkeeping values that do not affect which policy is returned
  public static int seedValue = 0x59;
  public static int initialValue = 0x01;
  public static int modulus = 0x02;
  public static int checkValue;

  /**
   * These constructors change the shared static fields. They run while the static fields are being
   * initialised, in declaration order.
   */
  public KeyPolicy() {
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
   * BASE_KEY and COMPACT_KEY are built before the static block below and EXTENDED_KEY after it,
   * since static initialisers run in textual order.
   */
  public static final KeyPolicy BASE_KEY = new BaseKey();
  public static final KeyPolicy COMPACT_KEY = new Compact11Codec();

  static {
    if ((KeyPolicy.seedValue + KeyPolicy.getUnit()) * KeyPolicy.seedValue % KeyPolicy.modulus != KeyPolicy.checkValue) {
      KeyPolicy.seedValue = KeyPolicy.getLimit();
      KeyPolicy.checkValue = 0x35;
      if (KeyPolicy.seedValue * (KeyPolicy.initialValue + KeyPolicy.seedValue) % KeyPolicy.modulus != 0) {
        KeyPolicy.seedValue = KeyPolicy.getLimit();
        KeyPolicy.checkValue = getLimit();
      }
    }
  }

  public static final KeyPolicy EXTENDED_KEY = new ExtendedKey();

  /**
   * Zero maps to COMPACT_KEY. Bits 11 to 15 are checked first, so 0x0880 gives EXTENDED_KEY even
   * though bit 7 is set. Bits 7 to 10 alone give COMPACT_KEY, such as 0x0100. Anything else gives
   * BASE_KEY, such as 0x0040 or 0x10000.
   */
  public static KeyPolicy forKeyType(int keyType) {

    if (keyType == 0)
    {
      KeyPolicy ret = COMPACT_KEY;
      if (KeyPolicy.seedValue * (KeyPolicy.seedValue + KeyPolicy.getUnit()) % KeyPolicy.modulus != 0) {
        KeyPolicy.seedValue = KeyPolicy.getLimit();
        KeyPolicy.checkValue = 0x35;
      }
      return ret;
    } else {
      if ((keyType & 0xf800) != 0)
      {
        return EXTENDED_KEY;
      } else if ((keyType & 0x780) != 0)
      {
        return COMPACT_KEY;
      } else
      {
        KeyPolicy ret = BASE_KEY;
        if (KeyPolicy.seedValue * (KeyPolicy.initialValue + KeyPolicy.seedValue) % KeyPolicy.modulus != 0) {
          KeyPolicy.seedValue = 0x50;
          KeyPolicy.checkValue = 0x08;
        }
        return ret;
      }
    }
  }

  public abstract boolean isSupported(int codePoint);

  public abstract int getLength();

  public abstract int getOffset(int index);

  public abstract int getTag(int index);
}
