/*
 * Keeps P, Q and G in three KeyData holders, filled either from BouncyCastle DSA parameters or
 * through the Java Card setters, and read back through the getters or exportParameters. Type and
 * size are fixed at construction.
 */
package app.secure;

import javacard.security.DSAKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAParameters;

/** The domain parameters P, Q and G of a DSA key; subclasses hold the key's own value. */
public abstract class KeyBase implements DSAKey, Key {
    private final byte type;
    private final short size;
    private final KeyData p = new KeyData();
    private final KeyData q = new KeyData();
    private final KeyData g = new KeyData();

    public KeyBase(byte type, short size) {
        this.type = type;
        this.size = size;
    }

    public KeyBase(DSAKeyParameters key) {
        // A private key gets TYPE_DSA_PRIVATE, any other key TYPE_DSA_PUBLIC; the size is P's bit
        // length, so a 2048-bit P gives 2048.
        this(key.isPrivate() ? KeyBuilder.TYPE_DSA_PRIVATE : KeyBuilder.TYPE_DSA_PUBLIC,
                (short) key.getParameters().getP().bitLength());
        DSAParameters parameters = key.getParameters();
        p.setValue(parameters.getP());
        q.setValue(parameters.getQ());
        g.setValue(parameters.getG());
    }

    /** Loads the key's own value from BouncyCastle parameters. */
    public abstract void loadParameters(CipherParameters key);

    /** The domain parameters, as DSAKeyParameters. */
    public CipherParameters exportParameters() {
        // Needs all three values, since an unset one makes KeyData throw CryptoException
        // UNINITIALIZED_KEY. Only the private flag, taken from the type, is carried along with the
        // domain parameters.
        return new DSAKeyParameters(type == KeyBuilder.TYPE_DSA_PRIVATE,
                new DSAParameters(p.getValue(), q.getValue(), g.getValue()));
    }

    @Override
    public boolean isInitialized() {
        // Checks only the domain parameters, not a subclass's own value.
        return p.hasValue() && q.hasValue() && g.hasValue();
    }

    @Override
    public void clearKey() {
        // KeyData.clear zero-fills each stored array before dropping it.
        p.clear();
        q.clear();
        g.clear();
    }

    @Override
    public byte getType() {
        return type;
    }

    @Override
    public short getSize() {
        return size;
    }

    @Override
    public void setP(byte[] buffer, short offset, short length) {
        p.setFrom(buffer, offset, length);
    }

    @Override
    public void setQ(byte[] buffer, short offset, short length) {
        q.setFrom(buffer, offset, length);
    }

    @Override
    public void setG(byte[] buffer, short offset, short length) {
        g.setFrom(buffer, offset, length);
    }

    @Override
    public short getP(byte[] buffer, short offset) {
        // Returns the number of bytes written; the buffer needs room for the whole value from the
        // offset.
        return p.copyTo(buffer, offset);
    }

    @Override
    public short getQ(byte[] buffer, short offset) {
        return q.copyTo(buffer, offset);
    }

    @Override
    public short getG(byte[] buffer, short offset) {
        return g.copyTo(buffer, offset);
    }
}
