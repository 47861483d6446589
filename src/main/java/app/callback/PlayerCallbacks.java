/*
 * Static helpers that each take a PlayerCallback; all except passThroughInts have empty bodies and
 * return without calling the callback.
 */
package app.callback;

public final class PlayerCallbacks {

    public static void onFailure(PlayerCallback callback, Throwable throwable) {
    }

    public static void onStop(PlayerCallback callback) {
    }

    public static void onPause(PlayerCallback callback) {
    }

    public static void onResume(PlayerCallback callback) {
    }

    public static void onStart(PlayerCallback callback) {
    }

    public static void onSeek(PlayerCallback callback) {
    }

    /**
     * Returns the very array it was given, so null stays null and changes made through either
     * reference are shared; the callback argument is not used.
     */
    public static int[] passThroughInts(PlayerCallback callback, int[] values) {
        return values;
    }

    public static void onComplete(PlayerCallback callback) {
    }

    public static void onPrepared(PlayerCallback callback) {
    }

}
