package app.secure;

import com.licel.jcardsim.base.SimulatorRuntime;

import java.io.ByteArrayOutputStream;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.SystemException;

/**
 * The channel to the emulated secure element: an AppletManager on jcardsim's card runtime. An
 * applet is installed by running its install callback as the card's installer, under the AID it
 * registers (or the given AID when it registers none); commands reach the selected applet as
 * short APDUs.
 */
public class DefaultSecureElementChannel implements AppletManager {
    private static final int SW1_BYTES_REMAINING = 0x61;

    private final Card card = new Card();

    @Override
    public AID installApplet(AID parentAid, AppletInstallParams params, byte[] installParamData,
                             short installParamOffset, byte installParamLength) throws SystemException {
        return card.install(parentAid, params, installParamData, installParamOffset, installParamLength);
    }

    /** Resets the card: no applet stays selected and transient memory is cleared. */
    @Override
    public void reset() {
        card.reset();
    }

    /** Installs the applet with empty install parameters, so it registers under the given AID. */
    @Override
    public AID makeSelectable(AID parentAid, AppletInstallParams params) throws SystemException {
        return installApplet(parentAid, params, new byte[0], (short) 0, (byte) 0);
    }

    @Override
    public Applet getApplet(AID aid) {
        return card.applet(aid);
    }

    @Override
    public RawApduResponse selectApplet(AID aid) throws SystemException {
        byte[] aidBytes = new byte[16];
        byte length = aid.getBytes(aidBytes, (short) 0);
        ByteArrayOutputStream select = new ByteArrayOutputStream();
        select.write(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, length}, 0, 5);
        select.write(aidBytes, 0, length);
        select.write(0x00);
        return new RawApduResponse(card.transmitCommand(select.toByteArray()));
    }

    /** Sets the protocol byte that applets read from the APDU (APDU.getProtocol). */
    @Override
    public void setFlag(byte flag) {
        card.changeProtocol(flag);
    }

    @Override
    public AID createAid(byte[] aidBytes, short aidOffset, byte aidLen) {
        return new AID(aidBytes, aidOffset, aidLen);
    }

    @Override
    public void deselect() {
        card.deselectCurrent();
    }

    /** Sends the command to the selected applet; Le 0 asks for up to 256 bytes. */
    @Override
    public RawApduResponse processCommand(ApduCallback apduCallback) throws SystemException {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(new byte[]{apduCallback.getCla(), apduCallback.getIns(), apduCallback.getP1(), apduCallback.getP2()}, 0, 4);
        if (apduCallback.getLc() > 0) {
            command.write(apduCallback.getLc());
            command.write(apduCallback.getData(), 0, apduCallback.getLc());
        }
        command.write(apduCallback.getLe());
        return new RawApduResponse(card.transmitCommand(command.toByteArray()));
    }

    /**
     * Sends the command and gathers its whole response: while the card answers 61xx, GET RESPONSE
     * fetches the next part.
     */
    @Override
    public RawApduResponse processResponse(ApduCallback apduCallback) {
        byte[] part = processCommand(apduCallback).getBytes();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        while ((part[part.length - 2] & 0xFF) == SW1_BYTES_REMAINING) {
            response.write(part, 0, part.length - 2);
            part = card.transmitCommand(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, part[part.length - 1]});
        }
        response.write(part, 0, part.length);
        return new RawApduResponse(response.toByteArray());
    }

    /** jcardsim's runtime, opened up for install callbacks and for applet lookup. */
    private static final class Card extends SimulatorRuntime {

        AID install(AID aid, AppletInstallParams params, byte[] data, short offset, byte length) {
            activateSimulatorRuntimeInstance();
            AID[] registered = new AID[1];
            registrationCallback.set((applet, registeredAid) -> {
                if (registered[0] != null) {
                    SystemException.throwIt(SystemException.ILLEGAL_AID);
                }
                registered[0] = registeredAid == null ? aid : registeredAid;
                applets.put(registered[0], new ApplicationInstance(registered[0], applet));
            });
            try {
                params.accept(data, offset, length);
            } finally {
                registrationCallback.set(null);
            }
            if (registered[0] == null) {
                SystemException.throwIt(SystemException.ILLEGAL_AID);
            }
            return registered[0];
        }

        Applet applet(AID aid) {
            return getApplet(aid);
        }

        void deselectCurrent() {
            if (currentAID != null) {
                deselect(lookupApplet(currentAID));
                currentAID = null;
            }
        }
    }
}
