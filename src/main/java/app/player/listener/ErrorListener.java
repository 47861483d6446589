/*
 * Single-method callback that receives a Throwable through onError.
 */
package app.player.listener;

public interface ErrorListener {

    void onError(Throwable throwable);
}
