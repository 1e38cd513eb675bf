package app.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import org.junit.Test;

public class KeyBlobTest {
    @Test
    public void keyBytesAndSuffixGoThroughHex() {
        KeyBlob blob = new KeyBlob(HexUtils.toBytes("0a1BfF"));
        assertEquals("0A1BFF", HexUtils.toHex(blob.getKeyBytes()));
        assertArrayEquals(new byte[] {0x0A, 0x1B, (byte) 0xFF}, blob.getPrefixedKey(false));
        // The hidden suffix text is read as given (empty), so only the block size remains.
        assertEquals("0020", HexUtils.toHex(blob.getSuffixBytes()));
    }
}
