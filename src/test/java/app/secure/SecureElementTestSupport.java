package app.secure;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.internal.MobileKeysFactory;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.util.SeosConstants;

import credentialserver.CredentialServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import javacard.framework.AID;

/**
 * A ready secure element for tests: both applets installed through the applet manager as
 * SeosAppletSession.installFileSystem does, minus the hidden hook (and the hidden install data,
 * for which it gives the file-system AID and size), with the session marked installed.
 */
public final class SecureElementTestSupport {
    /** Install parameters after the AID: one privilege byte, then the page count. */
    private static final byte[] FILE_SYSTEM_PARAMETERS = {0x01, 0x00, 0x02, 0x00, 0x20};

    private SecureElementTestSupport() {
    }

    /** An in-memory connection, as SecureElementConnectionFactory makes it, already opened. */
    public static SecureElementConnection openConnection() {
        return openConnection(new SecureKeyStorage());
    }

    /** A connection over the given key storage, with the vault it holds restored, already opened. */
    public static SecureElementConnection openConnection(KeyStorage keyStorage) {
        SecureElementConnection connection = new SeosSecureElementConnection(
                installedSession(new CardReader(), new ZeroBlockSource(), keyStorage.loadState()), keyStorage);
        connection.open();
        return connection;
    }

    public static SeosAppletSession installedSession(AppletManager manager, SecureCipher cipher, KeyMaterial vault) {
        SeosAppletSession session = new SeosAppletSession(manager, cipher);
        byte[] aid = SeosConstants.getSeosFileSystemAppletAid();
        byte[] parameters = new byte[1 + aid.length + FILE_SYSTEM_PARAMETERS.length];
        parameters[0] = (byte) aid.length;
        System.arraycopy(aid, 0, parameters, 1, aid.length);
        System.arraycopy(FILE_SYSTEM_PARAMETERS, 0, parameters, 1 + aid.length, FILE_SYSTEM_PARAMETERS.length);
        AID fileSystemAid = manager.installApplet(new AID(aid, (short) 0, (byte) aid.length),
                new SeosAppletSession.RegisterBufferCallback(), parameters, (short) 0, (byte) parameters.length);

        // SecureApplet.initSession after its hook
        SecureApplet fileSystem = (SecureApplet) manager.getApplet(fileSystemAid);
        set(fileSystem, "cipher", cipher);
        byte[][] blocks = vault.getBlocks();
        for (int i = 0; i < blocks.length; i++) {
            short page = i == 0 ? 0 : fileSystem.nextIndex();
            fileSystem.copyInto(blocks[i], (short) 0, page, (short) 0, (short) blocks[i].length);
            if (i > 0) {
                fileSystem.insertPage((short) 0, page);
            }
        }
        if (vault.hasTag()) {
            fileSystem.setKey(vault.getTag(), (short) 0);
            set(fileSystem, "initialized", true);
        }

        byte[] seosAid = SeosConstants.getSeosAppletAid();
        manager.installApplet(new AID(seosAid, (short) 0, (byte) seosAid.length),
                new SeosAppletSession.CreateAppletCallback(), new byte[0], (short) 0, (byte) 0);
        set(session, "initialized", true);
        return session;
    }

    /** MobileKeys behind the install guard, wired as MobileKeysProvider does over an in-memory element. */
    public static MobileKeysProvider guardedKeys(Context context) {
        SecureElementConnection connection = openConnection();
        connection.close();
        return new MobileKeysProvider(new ApiConfiguration.Builder().build(), connection, new DeviceInfo(context),
                new UserUnlockGate(context), new SessionFactory());
    }

    /** Leaves MobileKeysApi as initialize would over the given parts; (null, null) makes it uninitialized. */
    public static void setApi(MobileKeysFactory factory, ReaderConnectionController controller) {
        set(MobileKeysApi.getInstance(), "mobileKeysFactory", factory);
        set(MobileKeysApi.getInstance(), "readerConnectionController", controller);
    }

    /** The stand-in credential server issuing one key for the code, started, with the SDK pointed at it. */
    public static CredentialServer startServer(String code) throws IOException {
        CredentialServer server = new CredentialServer(0, code, Arrays.asList(
                new CredentialServer.Key("Front door", "Example Corp", "2025-01-01", "2026-12-31")));
        server.start();
        System.setProperty(Environment.SERVER_URL_PROPERTY, server.url());
        return server;
    }

    private static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
