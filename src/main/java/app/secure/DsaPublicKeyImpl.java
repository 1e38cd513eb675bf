/*
 * Wraps a DSA public key as a Java Card DSAPublicKey backed by Bouncy Castle parameters. The
 * public value Y lives in a KeyData holder, while the domain parameters come from KeyBase. Y can
 * be loaded from Bouncy Castle parameters or set from a byte buffer. exportParameters rebuilds a
 * DSAPublicKeyParameters from both parts once the key counts as initialized.
 */
package app.secure;

import javacard.security.CryptoException;
import javacard.security.DSAPublicKey;
import javacard.security.KeyBuilder;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;

public class DsaPublicKeyImpl extends KeyBase
    implements DSAPublicKey {

  public KeyData keyData;

  @Override
  public void loadParameters(CipherParameters key) {
    keyData.setValue(((DSAPublicKeyParameters) key).getY());
  }

  @Override
  public CipherParameters exportParameters() {
    if (!isInitialized()) {
      CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
    }

    // Y comes from keyData and the domain parameters come from the superclass's exported
    // parameters, which must be DSAKeyParameters for the cast to hold.
    return new DSAPublicKeyParameters(
        keyData.getValue(),
        ((DSAKeyParameters) super.exportParameters()).getParameters());
  }

  public DsaPublicKeyImpl(short keyLength) {
    super(KeyBuilder.TYPE_DSA_PUBLIC, keyLength);

    this.keyData = new KeyData();
  }

  public DsaPublicKeyImpl(DSAPublicKeyParameters key) {
    super(key);
    this.keyData = new KeyData();

    loadParameters(key);
  }

  @Override
  public void clearKey() {
    super.clearKey();

    keyData.clear();
  }

  @Override
  public short getY(byte[] buffer, short offset) {
    return keyData.copyTo(buffer, offset);
  }

  @Override
  public boolean isInitialized() {
    return super.isInitialized() && keyData.hasValue();
  }

  @Override
  public void setY(byte[] buffer, short offset, short length)
      throws CryptoException {
    keyData.setFrom(buffer, offset, length);
  }
}
