package app.secure;

/** The parts of a command APDU, as the applet manager hands them to the card. */
public interface ApduCallback {

    byte getCla();

    byte getIns();

    byte getP1();

    byte getP2();

    int getLc();

    byte[] getData();

    short getLe();
}
