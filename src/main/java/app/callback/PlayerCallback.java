/*
 * Lifecycle event hooks for a player, plus transform, which maps one tag array to another.
 */
package app.callback;

public interface PlayerCallback {

    void onError(Throwable throwable);

    void onReset();

    void onRelease();

    void onBuffer();

    void onSeekDone();

    void onEnd();

    void onHalt();

    void onPausing();

    int[] transform(int[] tags);

}
