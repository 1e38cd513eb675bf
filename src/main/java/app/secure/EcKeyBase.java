/*
 * Holds the domain parameters of a prime-field EC key as Java Card's ECKey exposes them, each part
 * in its own KeyData, and converts them to and from BouncyCastle. A key is either built empty from
 * a type and size and filled byte-wise through the setters, or built from BouncyCastle parameters,
 * which fill every part at once. getDomainParameters rebuilds an Fp curve from the stored parts
 * and needs each part set, which hasDomainParameters reports. Subclasses add the key's own value
 * through loadParameters and toCipherParameters.
 */
package app.secure;

import java.math.BigInteger;

import javacard.security.CryptoException;
import javacard.security.ECKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.math.ec.ECCurve;

/**
 * The domain parameters of an EC key over a prime field: the prime, A, B, the base point G (its
 * encoded form), its order R and the cofactor K. Subclasses hold the key's own value.
 */
public abstract class EcKeyBase implements ECKey, Key {
    private final byte type;
    private final short size;
    private final KeyData field = new KeyData();
    private final KeyData a = new KeyData();
    private final KeyData b = new KeyData();
    private final KeyData g = new KeyData();
    private final KeyData r = new KeyData();
    /**
     * The cofactor defaults to 1, and clearKey resets it to 1 rather than to an unset state.
     */
    private short k = 1;

    public EcKeyBase(byte type, short size) {
        this.type = type;
        this.size = size;
    }

    public EcKeyBase(ECKeyParameters key) {
        // The type follows whether the BouncyCastle key is private, and the size is the field size
        // in bits, for example 256 for a 256-bit prime.
        this(key.isPrivate() ? KeyBuilder.TYPE_EC_FP_PRIVATE : KeyBuilder.TYPE_EC_FP_PUBLIC,
                (short) key.getParameters().getCurve().getFieldSize());
        ECDomainParameters parameters = key.getParameters();
        ECCurve curve = parameters.getCurve();
        field.setValue(curve.getField().getCharacteristic());
        a.setValue(curve.getA().toBigInteger());
        b.setValue(curve.getB().toBigInteger());
        // Stores G in uncompressed encoding, 04 followed by X and Y, which is 65 bytes for a
        // 256-bit field; decodePoint in getDomainParameters reads this form back.
        byte[] point = parameters.getG().getEncoded(false);
        g.setFrom(point, (short) 0, (short) point.length);
        r.setValue(parameters.getN());
        // shortValue keeps only the low 16 bits of the cofactor; small cofactors such as 1 or 4
        // pass through unchanged.
        k = parameters.getH().shortValue();
    }

    /** Loads the key's own value from BouncyCastle parameters. */
    public abstract void loadParameters(CipherParameters key);

    /** The whole key as BouncyCastle parameters. */
    public abstract CipherParameters toCipherParameters();

    public boolean hasDomainParameters() {
        return field.hasValue() && a.hasValue() && b.hasValue() && g.hasValue() && r.hasValue();
    }

    public ECDomainParameters getDomainParameters() {
        BigInteger order = r.getValue();
        BigInteger cofactor = BigInteger.valueOf(k);
        ECCurve curve = new ECCurve.Fp(field.getValue(), a.getValue(), b.getValue(), order, cofactor);
        // decodePoint needs G's bytes to be a valid point on the rebuilt curve, so set G only
        // after, or together with, the field, A and B it belongs to.
        return new ECDomainParameters(curve, curve.decodePoint(g.getBytes()), order, cofactor);
    }

    @Override
    public void clearKey() {
        // Only the domain parameters are cleared; type and size keep their construction values.
        field.clear();
        a.clear();
        b.clear();
        g.clear();
        r.clear();
        k = 1;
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
    public void setFieldFP(byte[] buffer, short offset, short length) {
        field.setFrom(buffer, offset, length);
    }

    /** Only prime fields are kept. */
    @Override
    public void setFieldF2M(short e) {
        // Both F2M overloads reject the call with ILLEGAL_VALUE, so a key can only describe a
        // curve over a prime field.
        CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
    }

    @Override
    public void setFieldF2M(short e1, short e2, short e3) {
        CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
    }

    @Override
    public void setA(byte[] buffer, short offset, short length) {
        a.setFrom(buffer, offset, length);
    }

    @Override
    public void setB(byte[] buffer, short offset, short length) {
        b.setFrom(buffer, offset, length);
    }

    @Override
    public void setG(byte[] buffer, short offset, short length) {
        g.setFrom(buffer, offset, length);
    }

    @Override
    public void setR(byte[] buffer, short offset, short length) {
        r.setFrom(buffer, offset, length);
    }

    @Override
    public void setK(short cofactor) {
        k = cofactor;
    }

    @Override
    public short getField(byte[] buffer, short offset) {
        // Returns the number of bytes written, which copyDomainParametersFrom feeds directly into
        // the matching setter.
        return field.copyTo(buffer, offset);
    }

    @Override
    public short getA(byte[] buffer, short offset) {
        return a.copyTo(buffer, offset);
    }

    @Override
    public short getB(byte[] buffer, short offset) {
        return b.copyTo(buffer, offset);
    }

    @Override
    public short getG(byte[] buffer, short offset) {
        return g.copyTo(buffer, offset);
    }

    @Override
    public short getR(byte[] buffer, short offset) {
        return r.copyTo(buffer, offset);
    }

    @Override
    public short getK() {
        return k;
    }

    @Override
    public void copyDomainParametersFrom(ECKey other) {
        // One 256-byte scratch buffer serves every part. Each getter writes at offset 0 and its
        // returned length is used at once by the setter, before the next getter overwrites the
        // buffer. Each part must fit in 256 bytes; for a 256-bit curve the largest part is G at 65
        // bytes.
        byte[] buffer = new byte[256];
        setFieldFP(buffer, (short) 0, other.getField(buffer, (short) 0));
        setA(buffer, (short) 0, other.getA(buffer, (short) 0));
        setB(buffer, (short) 0, other.getB(buffer, (short) 0));
        setG(buffer, (short) 0, other.getG(buffer, (short) 0));
        setR(buffer, (short) 0, other.getR(buffer, (short) 0));
        // The cofactor is a plain short, so it is copied directly instead of going through the
        // buffer.
        setK(other.getK());
    }
}
