/*
 * Presents an elliptic-curve private key through the Java Card ECPrivateKey interface, with the
 * secret scalar held in a KeyData holder and the curve held by the base class. toCipherParameters
 * turns both back into a Bouncy Castle ECPrivateKeyParameters. clearKey empties both, which makes
 * isInitialized false until they are set again.
 */
package app.secure;

import java.math.BigInteger;

import javacard.security.CryptoException;
import javacard.security.ECPrivateKey;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;

public class EcPrivateKeyAdapter extends EcKeyBase implements ECPrivateKey {
    public KeyData scalar = new KeyData();

    public EcPrivateKeyAdapter(byte keyType, short keySize) {
        super(keyType, keySize);
    }

    public EcPrivateKeyAdapter(ECPrivateKeyParameters key) {
        super(key);
        loadParameters(key);
    }

    @Override
    public void loadParameters(CipherParameters key) {
        // Any other CipherParameters type fails this cast with a ClassCastException.
        ECPrivateKeyParameters privateKey = (ECPrivateKeyParameters) key;
        scalar.setValue(privateKey.getD());
    }

    @Override
    public CipherParameters toCipherParameters() {
        // Both the domain parameters and the scalar must be present, or the call throws
        // UNINITIALIZED_KEY.
        if (!isInitialized()) {
            // throwIt does not return.
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }

        BigInteger scalarValue = scalar.getValue();
        ECDomainParameters domainParams = getDomainParameters();
        return new ECPrivateKeyParameters(scalarValue, domainParams);
    }

    @Override
    public void clearKey() {
        super.clearKey();
        scalar.clear();
    }

    @Override
    public short getS(byte[] buf, short offset) throws CryptoException{
        return scalar.copyTo(buf, offset);
    }

    @Override
    public boolean isInitialized() {
        return  hasDomainParameters() && scalar.hasValue();
    }

    @Override
    public void setS(byte[] buf, short offset, short size) throws CryptoException {
        scalar.setFrom(buf, offset, size);
    }
}
