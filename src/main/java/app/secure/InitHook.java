package app.secure;

/**
 * The static hook that the secure classes run before their work. Its entry points are looked up
 * by hidden names, which are not decoded here, so each lookup fails with NoSuchMethodException.
 */
final class InitHook {
    private InitHook() {
    }
}
