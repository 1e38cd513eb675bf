package app.secure;

/**
 * Installs an applet from its install parameters (array, offset, byte-sized length), the way an
 * applet's static install method does; the applet manager runs it as the card's installer.
 */
public interface AppletInstallParams {

    void accept(byte[] bytes, Short offset, Byte length);
}
