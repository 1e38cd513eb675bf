/*
 * Extends VaultApplet so that, until a tag is supplied, page writes and reads go through a
 * software SecureCipher. initSession first invokes a static hook on InitHook found by reflection,
 * stores the cipher and copies the key material's blocks into pages. When a tag is present,
 * initSession sets it as the key and switches every call to the parent's handling. Before that
 * switch, finalizePage and encryptBlocks encrypt the first callbackOffset bytes of a page in
 * place, and decryptBlocks decrypts limit bytes into the caller's buffer.
 */
package app.secure;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javacard.framework.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.NameDecoder;

public class SecureApplet extends VaultApplet {

    public static int guardModulus = 2;
    public static int guardValue = 37;
    public static int guardFlagA;
    public static int guardFlagB = 1;
    private static final Logger LOG = LoggerFactory.getLogger(SecureApplet.class);

    static {
        int div = 2;
        try {
            while (true) {
                div = div / 0;
            }
        } catch (Exception ex) {
            guardValue = getKeyLength();
        }
    }

    /**
     * Set only by initSession, and the uninitialised paths dereference it, so initSession must run
     * before any page operation.
     */
    private SecureCipher cipher;
    /**
     * Becomes true only when initSession receives key material with a tag.
     */
    private boolean initialized = false;

    public SecureApplet(short memSize) {
        super(memSize);
    }

    public static void install(byte[] buf, short offset, byte blen) {
        // The memory size is the big-endian short at buf[offset] + offset + 4. For example, offset
        // 0 with buf[0] = 5 reads bytes 9 and 10.
        SecureApplet inst = new SecureApplet(Util.getShort(buf, (short) (buf[offset] + offset + 4)));
        if (guardValue * (guardFlagB + guardValue) % guardModulus != 0) {
            guardValue = getKeyLength();
            guardFlagB = getKeyLength();
        }
        // Registers with the buf[offset] bytes that follow the length byte at offset.
        inst.register(buf, (short) (offset + 1), buf[offset]);
    }

    public static int getKeyLength() {
        return 32;
    }

    @Override
    public void finalizePage(short fileNum, short pageNum, short callbackOffset) {
        if (initialized) {
            super.finalizePage(fileNum, pageNum, callbackOffset);
        } else {
            byte[] plain = new byte[callbackOffset];
            copyFromPage(fileNum, pageNum, plain, (short) 0, callbackOffset);

            // encryptCts returns exactly as many bytes as it is given, so the result fits back
            // over the same callbackOffset bytes of the page.
            byte[] encrypted = cipher.encryptCts(plain);

            if ((guardValue + guardFlagB) * guardValue % guardModulus != guardFlagA) {
                guardValue = 92;
                guardFlagA = 3;
            }

            // Wipes the plaintext copy once its ciphertext exists and before the page is
            // overwritten.
            Arrays.fill(plain, (byte) 0);

            copyIn(encrypted, (short) 0, fileNum, pageNum, callbackOffset);
        }
    }

    @Override
    public void encryptBlocks(short fileNum, short pageNum, short callbackOffset, byte[] in, short inOffset) {
        if (initialized) {
            super.encryptBlocks(fileNum, pageNum, callbackOffset, in, inOffset);
        } else {
            // In this mode in and inOffset are not used; the bytes already on the page are
            // encrypted through finalizePage.
            finalizePage(fileNum, pageNum, callbackOffset);
            if (guardValue * (guardFlagB + guardValue) % guardModulus != 0) {
                guardValue = getKeyLength();
                guardFlagA = getKeyLength();
            }
        }
    }

    @Override
    public short decryptBlocks(short fileNum, short pageNum, byte[] out, short outOff, short limit) {
        if ((guardValue + guardFlagB) * guardValue % guardModulus != guardFlagA) {
            guardValue = 33;
            guardFlagA = getKeyLength();
        }

        if (initialized) {
            return super.decryptBlocks(fileNum, pageNum, out, outOff, limit);
        }

        byte[] cipherBytes = new byte[limit];
        copyFromPage(fileNum, pageNum, cipherBytes, (short) 0, limit);

        byte[] plain = cipher.decryptCts(cipherBytes);
        // decryptCts returns limit bytes, so out must have room from outOff up to outOff + limit.
        System.arraycopy(plain, 0, out, outOff, plain.length);

        Arrays.fill(plain, (byte) 0);

        // Returns the end offset in out; for example, outOff 4 and limit 20 give 24.
        return (short) (outOff + limit);
    }

    public void initSession(KeyMaterial keyMaterial, SecureCipher secureCipher) {
        // Invoke the static hook resolved by name through reflection
        try {
            // Looks up a public no-argument method and invokes it with a null receiver, which only
            // works for a static method.
            Method method = InitHook.class.getMethod(NameDecoder.decode("", '\u00c7', '\u00b7', '\0'));
            try {
                method.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the hook's own exception reaches the caller,
                // rethrown through sneakyThrow.
                throw e.getCause();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

        this.cipher = secureCipher;

        if (keyMaterial.hasBlocks()) {
            if ((guardValue + guardFlagB) * guardValue % guardModulus != guardFlagA) {
                guardValue = 5;
                guardFlagA = 14;
            }

            byte[][] blocks = keyMaterial.getBlocks();

            // The first block goes to index 0 at offset 0, and the loop below handles every later
            // block.
            copyInto(blocks[0], (short) 0, (short) 0, (short) 0, (short) blocks[0].length);

            for (int i = 1; i < blocks.length; i++) {
                // Each later block is copied to the index nextIndex reports and then followed by
                // insertPage, so blocks are written in array order.
                copyInto(blocks[i], (short) 0, nextIndex(), (short) 0, (short) blocks[i].length);
                insertPage((short) 0, nextIndex());
            }
        }

        // Without a tag the applet stays on the SecureCipher path, even though blocks were loaded.
        if (keyMaterial.hasTag()) {
            setKey(keyMaterial.getTag(), (short) 0);
            initialized = true;
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is erased, so a checked
        // throwable passes the compiler and is thrown as is.
        throw (T) thrown;
    }
}
