/*
 * Callback that receives status text one message at a time.
 */
package app.solsatra;

public interface MessageListener {
    void onStatus(String message);
}
