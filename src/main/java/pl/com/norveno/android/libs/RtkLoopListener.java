/*
 * Callback for a correction loop to report completion or an error.
 */
package pl.com.norveno.android.libs;

public interface RtkLoopListener {

    void onFinishedLoop();

    void onError();

}
