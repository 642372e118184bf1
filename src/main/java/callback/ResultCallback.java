/*
 * Outcome callback for the H5 path: response text, or code with message.
 */
package callback;

public interface ResultCallback {
    void onSuccess(String response);
    void onFailure(int responseCode, String message);
}
