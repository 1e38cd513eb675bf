/*
 * Wraps an applet session and a key storage; the open flag only tracks open and close, and select
 * and transmit pass through regardless of it. open installs the file system only when the session
 * is not yet initialized, and close saves the pages only when it is, so neither touches a fresh or
 * reset session's file system. removeVault resets the file system and clears the stored state,
 * reporting any failure as false rather than throwing.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.io.IOException;

/**
 * The connection to the emulated secure element. Opening it installs the applets with the vault
 * the key storage holds; closing it saves the file system's pages back into the key storage.
 * The uninstall is done at once, never asynchronously.
 */
public class SeosSecureElementConnection implements SecureElementConnection {
    private final SeosAppletSession session;
    private final KeyStorage keyStorage;
    private boolean open;

    public SeosSecureElementConnection(SeosAppletSession session, KeyStorage keyStorage) {
        this.session = session;
        this.keyStorage = keyStorage;
    }

    @Override
    public synchronized void open() {
        if (!session.isInitialized()) {
            session.installFileSystem(KeyBlob.primaryKeyBlob, keyStorage.loadState());
        }
        open = true;
    }

    @Override
    public synchronized void close() {
        if (session.isInitialized()) {
            // Saves before the channel is closed; an uninitialized session has no file system to
            // save.
            keyStorage.updateIfChanged(vaultPages());
        }
        session.closeChannel();
        open = false;
    }

    @Override
    public synchronized boolean isConnectionOpen() {
        return open;
    }

    @Override
    public ApduResult select(byte[] aid, boolean requireSuccess) throws IOException {
        ApduResult result = session.transmit(SeosApduFactory.selectAidCommand(aid));
        // With requireSuccess false the result is returned with whatever status it has, so the
        // caller must check it.
        if (requireSuccess && result.status() != StatusWord.NO_ERROR) {
            throw new SecureElementException("Select failed", result.status());
        }
        return result;
    }

    @Override
    public ApduResult transmit(ApduCommand command) throws IOException {
        return session.transmit(command);
    }

    @Override
    public boolean removeVault() {
        try {
            if (session.isInitialized()) {
                session.resetFileSystem();
            }
            // Stored state is cleared even when the session was never initialized.
            keyStorage.clearState();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public UninstallResult uninstall(AsynchronousUninstallParameters parameters) {
        return removeVault() ? UninstallResult.OK : UninstallResult.FAILED;
    }

    /** The header page and the data pages, in the order SecureApplet.initSession restores them. */
    private byte[][] vaultPages() {
        VaultApplet fileSystem = session.getFileSystemApplet();
        // One slot more than the page count, for the header at index 0; a page count of 3 gives
        // four arrays: the header of VaultApplet.pageSize bytes and three data pages of
        // VaultApplet.maxShort bytes.
        byte[][] pages = new byte[fileSystem.getPageCount() + 1][];
        for (short page = 0; page < pages.length; page++) {
            pages[page] = new byte[page == 0 ? VaultApplet.pageSize : VaultApplet.maxShort];
            fileSystem.copyPageOut(page, (short) 0, pages[page]);
        }
        return pages;
    }
}
