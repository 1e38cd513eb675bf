/*
 * Drives the in-memory secure element through the SecureElementConnection interface, using
 * connections that SecureElementTestSupport builds with both applets installed. Two connections
 * over one KeyStorage share what was saved, since each new connection restores the vault from that
 * storage. The tests check that a written ADF survives that round trip, that select throws only
 * when asked to, that uninstall empties both the applet and the storage, and that a factory
 * connection refuses APDUs before installation.
 */
package app.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;

import org.junit.Test;

public class SeosSecureElementConnectionTest {
    /**
     * PUT_ADF writes this value and the list command must return it byte for byte; it is 30 hex
     * characters, so 15 bytes.
     */
    private static final String ADF = "610D" + "06052B0601040A" + "80044B657931";
    /**
     * Header 00DB3FFF, then 0F, which is the length of ADF in bytes, so this byte has to change
     * whenever ADF does.
     */
    private static final ApduCommand PUT_ADF = ApduCommand.parseHexString("00DB3FFF0F" + ADF);

    @Test
    public void keysWrittenThroughTheConnectionAreSavedWithTheVaultAndRestored() throws IOException {
        KeyStorage keyStorage = new SecureKeyStorage();
        SecureElementConnection connection = SecureElementTestSupport.openConnection(keyStorage);
        assertTrue(connection.isConnectionOpen());
        assertEquals(StatusWord.NO_ERROR, connection.select(SeosConstants.getSeosAppletAid(), true).status());
        assertEquals(StatusWord.NO_ERROR, connection.transmit(PUT_ADF).status());
        connection.close();
        assertFalse(connection.isConnectionOpen());

        // A fresh connection sees the ADF only through what the first one left in keyStorage,
        // because openConnection restores from keyStorage.loadState().
        SecureElementConnection restored = SecureElementTestSupport.openConnection(keyStorage);
        restored.select(SeosConstants.getSeosAppletAid(), true);
        assertEquals(ADF, HexUtils.toHex(restored.transmit(SeosApduFactory.listAdfCommand(true, false)).data()));
    }

    @Test
    public void selectingAnUnknownAppletFailsOnlyWhenSuccessIsRequired() throws IOException {
        SecureElementConnection connection = SecureElementTestSupport.openConnection();
        connection.select(SeosConstants.getSeosAppletAid(), true);
        byte[] unknown = HexUtils.toBytes("A00000044000060900");
        // When success is not required, the failing status comes back in the response instead of
        // being thrown.
        assertEquals(StatusWord.FILE_NOT_FOUND, connection.select(unknown, false).status());
        try {
            connection.select(unknown, true);
            throw new AssertionError("select of an unknown applet passed");
        } catch (SecureElementException e) {
            assertEquals(StatusWord.FILE_NOT_FOUND, e.getStatusWord());
        }
    }

    @Test
    public void uninstallWipesTheKeysAndTheSavedVault() throws IOException {
        KeyStorage keyStorage = new SecureKeyStorage();
        SecureElementConnection connection = SecureElementTestSupport.openConnection(keyStorage);
        connection.select(SeosConstants.getSeosAppletAid(), true);
        connection.transmit(PUT_ADF);
        connection.close();

        assertEquals(SecureElementConnection.UninstallResult.OK, connection.uninstall(null));
        // Uninstall also clears the storage, so a later openConnection over it would start empty.
        assertFalse(keyStorage.loadState().hasBlocks());
        // The same connection stays usable after uninstall and answers the list without data.
        connection.select(SeosConstants.getSeosAppletAid(), true);
        assertFalse(connection.transmit(SeosApduFactory.listAdfCommand(false, false)).hasData());
    }

    @Test(expected = SecureElementException.class)
    public void aConnectionFromTheFactoryTakesNoApdusBeforeItsAppletsAreInstalled() throws IOException {
        SecureElementConnectionFactory.createConnection().transmit(PUT_ADF);
    }
}
