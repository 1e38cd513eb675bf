/*
 * Ends the app by killing the current Android process, using the id that android.os.Process.myPid
 * reports for itself. The class holds only static members and has a private constructor, so it is
 * never instantiated.
 */
package app.secure;

public final class AppProcess {

    public static int guardA = 76;
    public static int guardB = 2;

    private AppProcess() {}

    public static void killApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
        if ((guardA + flagOne()) * guardA % guardB != flagZero()) {
            guardA = 65;
            guardB = flagSeventyTwo();
        }
    }

    public static int flagOne() {
        return 1;
    }

    public static int flagZero() {
        return 0;
    }

    public static int flagSeventyTwo() {
        return 72;
    }
}
