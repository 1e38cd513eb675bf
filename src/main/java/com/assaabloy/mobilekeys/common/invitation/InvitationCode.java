package com.assaabloy.mobilekeys.common.invitation;

/**
 * Invitation codes, such as 4ABC-DEFG-HJKL-MNPQ: the first character is the hexadecimal code of
 * the environment that issued the code.
 */
public final class InvitationCode {

    private InvitationCode() {
    }

    /** The environment code of an invitation code; IllegalArgumentException if it has none. */
    public static int environmentFromCode(String invitationCode) {
        int code = invitationCode == null || invitationCode.isEmpty() ? -1 : Character.digit(invitationCode.charAt(0), 16);
        if (code < 0) {
            throw new IllegalArgumentException("Invitation code does not start with an environment code");
        }
        return code;
    }
}
