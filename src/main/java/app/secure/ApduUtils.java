package app.secure;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class ApduUtils {
  private static final int DF_NAME_TAG = 0x84;
  private static final int FCI_TEMPLATE_TAG = 0x6f;
  private static final byte[] SEOS_AID_PREFIX = HexUtils.toBytes("A0000004400006010001");

  private ApduUtils() {
  }

  /**
   * Check if the AID selects the SEOS applet, either by being the SEOS applet AID
   * or by starting with the SEOS AID prefix.
   *
   * @param aid AID as byte array
   * @return true if the AID selects SEOS applet, false if not.
   */
  public static boolean isSeosSelect(byte[] aid) {
    return Arrays.equals(SeosConstants.getSeosAppletAid(), aid) || hasSeosPrefix(aid);
  }

  /**
   * Needs at least one byte past the prefix, so an AID equal to the prefix alone is not a match.
   * For a longer AID, copyOf only truncates and never pads.
   */
  public static boolean hasSeosPrefix(byte[] aid) {
    return aid.length > SEOS_AID_PREFIX.length &&
           Arrays.equals(SEOS_AID_PREFIX, Arrays.copyOf(aid, SEOS_AID_PREFIX.length));
  }

  /**
   * Wraps response bytes in a DF name TLV and a FCI template TLV, followed by the status word.
   *
   * @param responseBytes Applet response bytes
   * @return The wrapped bytes as a {@link ApduResult}.
   */
  public static ApduResult wrapFci(byte[] responseBytes) {
    // Example: 5 response bytes give 6F 07 84 05, the 5 bytes, then the 2-byte status word, 11
    // bytes in all. Each length is written as one byte, and write(int) keeps only the low eight
    // bits.
    ByteArrayOutputStream output = new ByteArrayOutputStream();

    output.write(FCI_TEMPLATE_TAG);
    output.write(responseBytes.length + 2);
    output.write(DF_NAME_TAG);
    output.write(responseBytes.length);
    output.write(responseBytes, 0, responseBytes.length);
    output.write(StatusWord.NO_ERROR.toBytes(), 0, 2);

    return new ApduResult(output.toByteArray());
  }
}
