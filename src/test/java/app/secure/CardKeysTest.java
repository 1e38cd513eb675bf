/*
 * Plain JUnit tests of the Java Card key adapters built on Bouncy Castle parameters, of
 * CodePointRange's lookup by UTF-8 encoded length, and of TransactionStateHolder's refusal to
 * nest. Expected failures are checked through assertReason, using the reason code of the
 * CardRuntimeException that is thrown.
 */
package app.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.SecureRandom;

import javacard.framework.CardRuntimeException;
import javacard.framework.TransactionException;
import javacard.security.CryptoException;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.junit.Test;

public class CardKeysTest {

    @Test
    public void ecPrivateKeyGoesThroughItsCardFormAndBack() {
        X9ECParameters curve = SECNamedCurves.getByName("secp256r1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        EcPrivateKeyAdapter key = new EcPrivateKeyAdapter(new ECPrivateKeyParameters(BigInteger.TEN, domain));

        // A second key takes the domain parameters and the scalar through the Java Card setters.
        EcPrivateKeyAdapter copy = new EcPrivateKeyAdapter((byte) 12, (short) 256);
        copy.copyDomainParametersFrom(key);
        byte[] scalar = new byte[32];
        // getS writes the scalar into the 32-byte buffer and returns its length, which setS takes,
        // so the copy gets the same D of 10.
        copy.setS(scalar, (short) 0, key.getS(scalar, (short) 0));
        ECPrivateKeyParameters exported = (ECPrivateKeyParameters) copy.toCipherParameters();
        assertEquals(BigInteger.TEN, exported.getD());
        assertEquals(domain, exported.getParameters());

        copy.clearKey();
        assertFalse(copy.isInitialized());
        // After clearKey the key is uninitialized, so exporting it throws with UNINITIALIZED_KEY.
        assertReason(CryptoException.UNINITIALIZED_KEY, copy::toCipherParameters);
    }

    @Test
    public void dsaPublicKeyExportsItsYWithTheDomain() {
        DSAParametersGenerator generator = new DSAParametersGenerator();
        generator.init(512, 20, new SecureRandom());
        DSAParameters domain = generator.generateParameters();
        // G is passed as Y, so the exported Y has a known value to compare.
        DSAPublicKeyParameters exported = (DSAPublicKeyParameters) new DsaPublicKeyImpl(
                new DSAPublicKeyParameters(domain.getG(), domain)).exportParameters();
        assertEquals(domain.getG(), exported.getY());
        assertEquals(domain, exported.getParameters());
        // A key made from a size alone has no Y, so export throws UNINITIALIZED_KEY.
        assertReason(CryptoException.UNINITIALIZED_KEY, new DsaPublicKeyImpl((short) 512)::exportParameters);
    }

    @Test
    public void eachCodePointFallsInTheRangeOfItsEncodedLength() {
        // 0x0880 needs three UTF-8 bytes (0x0800 to 0xFFFF), and 0x40 needs one (up to 0x7F).
        assertSame(CodePointRange.THREE_BYTE, CodePointRange.forCodePoint(0x0880));
        assertSame(CodePointRange.ONE_BYTE, CodePointRange.forCodePoint(0x0040));
        int[] points = {0x20AC, 0x0800, 0xFFFF};
        for (int point : points) {
            // getOffset and getCodePoint must invert each other across the range, including both
            // ends, 0x0800 and 0xFFFF.
            assertEquals(point, CodePointRange.THREE_BYTE.getCodePoint(CodePointRange.THREE_BYTE.getOffset(point)));
        }
        // 0x07FF is the last two-byte point, so THREE_BYTE rejects it, and 128 is just past the
        // one-byte range.
        assertArrayEquals(new boolean[] {false, true, false},
                new boolean[] {CodePointRange.THREE_BYTE.isSupported(0x07FF), CodePointRange.THREE_BYTE.isSupported(0xFFFF),
                        CodePointRange.ONE_BYTE.isSupported(128)});
        assertEquals(127, CodePointRange.ONE_BYTE.getCodePoint(-1));
    }

    @Test
    public void transactionsDoNotNest() {
        TransactionStateHolder state = new TransactionStateHolder();
        state.resetTransaction();
        state.beginTransaction();
        // A second begin throws IN_PROGRESS, a second end throws NOT_IN_PROGRESS, and the failed
        // end leaves the depth at 0.
        assertReason(TransactionException.IN_PROGRESS, state::beginTransaction);
        state.endTransaction();
        assertReason(TransactionException.NOT_IN_PROGRESS, state::endTransaction);
        assertEquals(0, state.getTransactionDepth());
    }

    private static void assertReason(short reason, Runnable action) {
        // fail() throws AssertionError, which the catch does not take, so an action that throws
        // nothing fails the test; CryptoException and TransactionException are both
        // CardRuntimeException subclasses.
        try {
            action.run();
            fail();
        } catch (CardRuntimeException e) {
            assertEquals(reason, e.getReason());
        }
    }
}
