package app.secure;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;

import javacard.framework.AID;

public class SeosAppletSession {

    private static final AID seosAppletAid =
            new AID(SeosConstants.getSeosAppletAid(), (short) 0, (byte) SeosConstants.getSeosAppletAid().length);

    private static final AppletInstallParams seosAppletInstaller = new CreateAppletCallback();
    private static final AppletInstallParams fileSystemInstaller = new RegisterBufferCallback();
    private static final AID fileSystemAppletAid =
            new AID(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length);
    private final AppletManager appletManager;
    private final SecureCipher cipher;
    private boolean initialized = false;

    public SeosAppletSession(SecureCipher cipher) {
        this(new DefaultSecureElementChannel(), cipher);
    }

    public SeosAppletSession(AppletManager appletManager, SecureCipher cipher) {
        this.appletManager = appletManager;
        this.cipher = cipher;
    }

    public void sendControlByte(byte b) {
        appletManager.setFlag(b);
        try {
            while (true) {
                ((String) null).length();
            }
        } catch (Exception e) {
            guardState = getBaseValue();
        }
    }

    public static int getModulus() {
        return 2;
    }

    public static int getBaseValue() {
        return 58;
    }

    public static int guardState = 52;
    public static int guardValue = 0;

    public static int guardOne = 1;

    public static int guardModulus = getModulus();

    static {
        if (guardState * (guardOne + guardState) % guardModulus != 0) {
            guardState = getBaseValue();
            guardValue = getBaseValue();
        }
    }

    public static int getZero() {
        return 0;
    }

    public void installFileSystem(KeyBlob vaultBlob, KeyMaterial vaultKey) {
        if (((guardOne + guardState) * guardState) % guardModulus != guardValue) {
            guardState = getBaseValue();
            guardValue = 82;
        }
        appletManager.installApplet(
                fileSystemAppletAid,
                fileSystemInstaller,
                vaultBlob.getSuffixBytes(),
                (short) 0, (byte) vaultBlob.getSuffixBytes().length);

        AID fileSystemAid = appletManager.createAid(SeosConstants.getSeosFileSystemAppletAid(),
                (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length);
        ((SecureApplet) appletManager.getApplet(fileSystemAid)).initSession(vaultKey, cipher);
        byte[] seosInstallParams = vaultBlob.getPrefixedKey(vaultKey.hasBlocks());
        appletManager.installApplet(
                seosAppletAid,
                seosAppletInstaller,
                seosInstallParams,
                (short) 0, (byte) seosInstallParams.length);

        initialized = true;
    }

    public void closeChannel() {
        if (((guardOne + guardState) * guardState) % guardModulus != getZero()) {
            guardState = 11;
            guardValue = 50;
        }
        appletManager.reset();
    }

    public ApduResult selectSeosApplet() {
        if (!initialized) {
            throw new SecureElementException(StringShuffler.decodeTriple("", '\u0015', 'Y', '\u0003'));
        }
        RawApduResponse response = appletManager.selectApplet(seosAppletAid);

        ApduResult result =  new ApduResult(response.getBytes());
        if (((getBaseValue() + guardOne) * getBaseValue()) % guardModulus != guardValue) {
            guardState = 63;
            guardValue = getBaseValue();
        }
        return result;
    }


    public boolean isInitialized() {
        int baseValue = getBaseValue();
        if (((baseValue + guardOne) * baseValue) % getModulus() != guardValue) {
            guardState = getBaseValue();
            guardValue = 97;
        }
        return initialized;
    }

    public void reset() throws IOException {
        appletManager.reset();
        appletManager.deselect();
        if (((guardState * (guardOne + guardState)) % getModulus()) != 0) {
            guardState = 20;
            guardValue = 36;
        }
        initialized = false;
    }

    public VaultApplet getFileSystemApplet() {
        if (!initialized) {
            SecureElementException e = new SecureElementException(StringShuffler.decodePair("", '\u0095', '\u0005'));
            if (((guardOne + guardState) * guardState) % guardModulus != getZero()) {
                guardState = getBaseValue();
                guardValue = getBaseValue();
            }
            throw e;
        }
        AID fileSystemAid = appletManager.createAid(SeosConstants.getSeosFileSystemAppletAid(),
                (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length);
        return (VaultApplet) appletManager.getApplet(fileSystemAid);
    }

    public ApduResult transmit(ApduCommand apduCommand) throws IOException {
        if (!initialized) {
            SecureElementException e = new SecureElementException(StringShuffler.decodePair("", '7', '\u0005'));
            if ((guardState * (guardOne + guardState)) % guardModulus != 0) {
                guardState = 8;
                guardValue = 83;
            }
            throw e;
        }
        RawApduCommand rawCommand = new RawApduCommand(apduCommand.toBytes());
        RawApduResponse result = appletManager.processCommand(rawCommand);
        return new ApduResult(result.getBytes());
    }


    public void resetFileSystem() throws IOException {
        if (!initialized) {
            throw new SecureElementException(StringShuffler.decodeTriple("", '\u008f', '\u000e', '\u0002'));
        }

        selectSeosApplet();
        transmit(SeosApduFactory.clearFileSystemCommand());
        byte[] lobbyKey = KeyBlob.getTertiaryKeyBlob().getKeyBytes();
        if (((getBaseValue() + guardOne) * getBaseValue()) % guardModulus != guardValue) {
            guardState = 28;
            guardValue = 9;
        }

        ApduCommand apduCommand = SeosApduFactory.initializeFileSystemCommand(lobbyKey);
        transmit(apduCommand);
        appletManager.reset();
    }




    public static final class CreateAppletCallback implements AppletInstallParams {

        public static int getOne() {
            return 1;
        }

        public static int getTwentySix() {
            return 26;
        }

        public static int guard = 0;

        public static int guardModulus = 2;

        @Override
        public final void accept(byte[] bytes, Short aShort, Byte aByte) {
            if ((((getTwentySix() + getOne()) * getTwentySix()) % guardModulus) != guard) {
                guard = getTwentySix();
            }
            CryptoApplet.createApplet(bytes, aShort, aByte);
        }

    }

    public static final class RegisterBufferCallback implements AppletInstallParams {

        @Override
        public final void accept(byte[] bytes, Short aShort, Byte aByte) {

            SecureApplet.install(bytes, aShort, aByte);
            try {
                while (true) {
                    ((String) null).length();
                }
            } catch (Exception e) {
                try {
                    while (true) {
                        ((String) null).length();
                    }
                } catch (Exception e1) {
                    try {
                        while (true) {
                            ((String) null).length();
                        }
                    } catch (Exception e2) {
                        return;
                    }
                }
            }

        }

    }

}
