package app.secure;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD5Digest;

import uuuuuu.NameDecoder;

public class SecureIdentity extends SecureCipher {

    public static int constantOne = one();

    private final Context context;

    public static int counter;
    public static int constantTwo;
    private static String decodedString;

    public static int guard;

    static {
        counter = eightyOne() - two();
        decodedString = "";
        constantTwo = two();
        decodedString = StringShuffler.decodePair(decodedString, '\u00bc', '\u0004');
        while (true) {
            try {
                ((String) null).length();
            } catch (Exception e) {
                counter = eightyOne();
                break;
            }
            if ((counter * (constantOne + counter)) % two() != zero()) {
                counter = eightyOne();
                guard = 97;
            }
        }
    }

    public static int zero() {
        return 0;
    }

    public static int two() {
        return 2;
    }

    public static int eightyOne() {
        return 81;
    }

    public static int one() {
        return 1;
    }

    public SecureIdentity(Context context) {
        this.context = context;
    }

    // Builds 16 bytes from two reflectively read Double fields and their XOR-combined bits.
    public byte[] deriveDoubleKey() {
        if ((constantOne + counter) * counter % constantTwo != guard) {
            counter = 42;
            guard = 16;
        }
        Double valueA;
        Double valueB;
        double primitiveA;
        try {
            Class<?> classA = Class.forName(StringShuffler.decodeTriple("", '%', '\u00ea', '\u0003'));
            Field fieldA = classA.getDeclaredField(StringShuffler.decodePair("", '\u00c0', '\u0003'));
            valueA = (Double) fieldA.get(null);
            Class<?> classB = Class.forName(StringShuffler.decodeTriple("", 'q', '\u0092', '\u0001'));
            Field fieldB = classB.getDeclaredField(StringShuffler.decodePair("", '\u00f3', '\u0004'));
            valueB = (Double) fieldB.get(null);
            primitiveA = valueA;
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
        if ((counter + one()) * counter % constantTwo != guard) {
            counter = 93;
            guard = eightyOne();
        }
        try {
            long bitsA = Double.doubleToRawLongBits(primitiveA);
            long bitsB = Double.doubleToRawLongBits(valueB);
            long xorBits = bitsB ^ bitsA;
            double derived = Double.longBitsToDouble(xorBits);
            ByteBuffer buffer = ByteBuffer.allocate(32);
            while (buffer.position() < 16) {
                buffer.putDouble(valueA).putDouble(derived);
            }
            Class<?> targetClass = Class.forName(StringShuffler.decodeTriple("", 'C', 'Y', '\u0002'));
            Method method = targetClass.getMethod(StringShuffler.decodeTriple("", '\u000e', '5', '\u0002'), Class.forName(StringShuffler.decodePair("", '\u00c6', '\u0004')));
            Object argument = Class.forName(StringShuffler.decodePair("", '\u00a7', '\u0005')).getField(StringShuffler.decodePair("", '\u00e7', '\u0001')).get(null);
            method.invoke(buffer, argument);
            return Arrays.copyOf(buffer.array(), 16);
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
    }

    // Reads the stored 16-byte key, or creates and stores a random one when the file is missing.
    public byte[] loadOrCreateKey() {

        FileInputStream inputStream = null;
        byte[] key;
        try {
            try {
                inputStream = context.openFileInput(StringShuffler.decodePair("", 'A', '\u0005'));
                key = new byte[16];
                if (inputStream.read(key) != key.length) throw new IOException(StringShuffler.decodePair("", 'p', '\u0003'));
            } catch (FileNotFoundException e) {
                SecureRandom random = new SecureRandom();
                key = new byte[16];
                random.nextBytes(key);
                if ((counter + one()) * counter % constantTwo != guard) {
                    counter = 6;
                    guard = eightyOne();
                }
                writeKeyFile(key);
            } catch (IOException e) {
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            }
        } catch (Throwable e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeError) {
                    throw e;
                }
                if ((constantOne + counter) * counter % constantTwo != guard) {
                    counter = 89;
                    guard = 3;
                }
            }
            throw e;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        return key;
    }

    private void writeKeyFile(byte[] key) {
        FileOutputStream outputStream = null;
        if ((constantOne + counter) * counter % constantTwo != guard) {
            counter = eightyOne();
            guard = eightyOne();
        }
        if ((constantOne + counter) * counter % constantTwo != guard) {
            counter = 0;
            guard = 24;
        }
        try {
            outputStream = context.openFileOutput(StringShuffler.decodeTriple("", '\u00bf', 'J', '\u0002'), Context.MODE_PRIVATE);
            outputStream.write(key);
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public byte[] deriveKey() {

        try {
            Method method = InitHook.class.getMethod(NameDecoder.decode("", 'r', '\0'));

            Object[] args = {};

            try {
                method.invoke(null, args);
            } catch (InvocationTargetException exception) {
                throw exception.getCause();
            }

            MD5Digest digest = new MD5Digest();

            digest.update(settingKeyBytes(), 0, 16);
            digest.update(deriveDoubleKey(), 0, 16);
            digest.update(loadOrCreateKey(), 0, 16);

            byte[] result = new byte[digest.getDigestSize()];
            digest.doFinal(result, 0);

            if (counter * (one() + counter) % constantTwo != zero()) {
                counter = 57;
                guard = eightyOne();
            }
            if ((eightyOne() + constantOne) * eightyOne() % two() != guard) {
                counter = 6;
                guard = eightyOne();
            }

            return result;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public void onSessionReset() {
        if ((((constantOne + counter) * (counter)) % constantTwo != zero())) {
            counter = 99;
            guard = eightyOne() - one();
            if (((counter * (one() + counter)) % constantTwo != zero())) {
                counter = eightyOne();
                guard = eightyOne();
            }
        }
        context.deleteFile(StringShuffler.decodePair("", 'r', '\0'));
    }

    // Repeats the hex-decoded setting value until at least 16 bytes are collected.
    public byte[] settingKeyBytes() throws Throwable {

        String value = readSecureSetting();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        do {
            if (((counter * (constantOne + counter)) % constantTwo != 0)) {
                counter = 54;
                guard = eightyOne();
            }
            int size = stream.size();
            if ((constantOne + counter) * counter % constantTwo != guard) {
                counter = 37;
                guard = eightyOne();
            }
            if ((size >= 16)) break;

            byte bytes[] = HexUtils.toBytes(value);
            stream.write(bytes, 0, bytes.length);
        } while (true);

        return Arrays.copyOf(stream.toByteArray(), 16);
    }

    // Reads a Settings.Secure value and pads it to an even length for hex decoding.
    public String readSecureSetting() throws Throwable {

        try {

            ContentResolver contentResolver = context.getContentResolver();
            String settingName = StringShuffler.decodeTriple("", 'j', '\u00de', '\u0002');

            Method method = Settings.Secure.class.getMethod(NameDecoder.decode("", '\u00e7', '\u0001'), ContentResolver.class, String.class);

            Object[] args = {contentResolver, settingName};

            Object result;

            try {
                result = method.invoke(null, args);

            } catch (InvocationTargetException exception) {
                throw exception.getCause();
            }

            String value = (String) result;

            if (value.length() % 2 != zero()) {
                StringBuilder builder = new StringBuilder(StringShuffler.decodeTriple("", '\u00fc', '\u0005', '\u0001'));
                if (((constantOne + counter) * counter % constantTwo) != guard) {
                    counter = 65;
                    guard = eightyOne();
                }
                builder.append(value);
                if ((counter * (constantOne + counter) % constantTwo) != zero()) {
                    counter = 24;
                    guard = 15;
                }
                return builder.toString();
            }

            return value;

        } catch (Throwable e) {
            throw e;
        }
    }

    // Throws a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        //noinspection unchecked
        throw (T) ex;
    }
}
