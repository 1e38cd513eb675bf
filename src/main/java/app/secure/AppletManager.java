/*
 * Declares how applets are installed under a parent AID, made selectable, looked up, selected and
 * deselected, and how APDU commands and responses are processed through an ApduCallback, with
 * selection and processing returning a RawApduResponse.
 */
package app.secure;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.SystemException;

public interface AppletManager {

  AID installApplet(AID parentAid, AppletInstallParams params, byte[] installParamData, short installParamOffset, byte installParamLength)
      throws SystemException;

  void reset();

  AID makeSelectable(AID parentAid, AppletInstallParams params) throws SystemException;

  Applet getApplet(AID aid);

  RawApduResponse selectApplet(AID aid) throws SystemException;

  void setFlag(byte flag);

  AID createAid(byte[] aidBytes, short aidOffset, byte aidLen);

  void deselect();

  RawApduResponse processCommand(ApduCallback apduCallback)
      throws SystemException;

  RawApduResponse processResponse(ApduCallback apduCallback);

}
