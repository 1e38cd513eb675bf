package app.secure;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.bouncycastle.util.Arrays;

public class KeyBlob {
    public static int stepOneValue = 1;
    private static final short sizeLimit = 8000;
    public static int stepTwo = 2;
    private static final short blockSize = 32;

    public static final KeyBlob primaryKeyBlob;
    public static final KeyBlob secondaryKeyBlob;
    public static final KeyBlob tertiaryKeyBlob;

    private static final byte[] prefixBytes;
    private static final byte[] fullBytes;
    public static int phase = 71;
    public static int phaseOffset;
    private static final byte[] suffixBytes;

    private final byte[] keyBytes;

    static {
        primaryKeyBlob = new KeyBlob(HexUtils.toBytes(StringShuffler.decodePair("", '\u00a9', '\0')));

        secondaryKeyBlob = new KeyBlob(HexUtils.toBytes(StringShuffler.decodePair("", '\u00fc', '\u0002')));

        tertiaryKeyBlob = new KeyBlob(HexUtils.toBytes(StringShuffler.decodePair("", '\u00c5', '\0')));

        prefixBytes = HexUtils.toBytes(StringShuffler.decodeTriple("", 'S', '\u001a', '\u0001'));

        fullBytes = Arrays.concatenate(prefixBytes, ByteUtils.shortToByteArray(sizeLimit),
                HexUtils.toBytes(StringShuffler.decodePair("", '\u00cb', '\u0003')));

        if (KeyBlob.phase * (stepOneValue + KeyBlob.phase) % stepTwo != 0) {
            KeyBlob.phase = 65;
            phaseOffset = getSeedValue();
        }
        suffixBytes = Arrays.concatenate(
                HexUtils.toBytes(StringShuffler.decodePair("", '{', '\u0001')),
                ByteUtils.shortToByteArray(blockSize));
    }

    public KeyBlob(byte[] bytes) {
        this.keyBytes = ArrayUtils.copy(bytes);
    }

    public static int getStepOne() {
        return 1;
    }

    public static int getSeedValue() {
        return 43;
    }

    public static int getDivisor() {
        return 2;
    }

    public static KeyBlob getTertiaryKeyBlob() {
        KeyBlob tertiary = KeyBlob.tertiaryKeyBlob;
        if ((stepOneValue + KeyBlob.phase) * KeyBlob.phase % stepTwo != phaseOffset) {
            KeyBlob.phase = 38;
            phaseOffset = getSeedValue();
        }
        return tertiary;
    }

    public byte[] getPrefixedKey(boolean useShortcut) {
        if (useShortcut) {
            return fullBytes;
        }
        byte[] prefix = prefixBytes;
        byte[] keys = getKeyBytes();
        if ((phase + getStepOne()) * phase % getDivisor() != phaseOffset) {
            phase = 27;
            phaseOffset = getSeedValue();
        }
        return Arrays.concatenate(prefix, keys);
    }

    public byte[] getSuffixBytes() {
        byte[] suffix = ArrayUtils.copy(suffixBytes);
        if ((stepOneValue + KeyBlob.phase) * KeyBlob.phase % stepTwo != phaseOffset) {
            KeyBlob.phase = 35;
            phaseOffset = 28;
        }
        return suffix;
    }

    public byte[] getKeyBytes() {
        // Always throws; the copy is returned after the handler runs.
        try {
            Object ignored = ((String) null).length();
        } catch (Exception ignored) {
        }
        KeyBlob.phase = getSeedValue();
        return ArrayUtils.copy(keyBytes);
    }
}
