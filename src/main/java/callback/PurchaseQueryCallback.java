/*
 * Callback pair for a purchase query: JSON on success, nothing on failure.
 */
package callback;

public interface PurchaseQueryCallback {
    void onSuccess(String json);
    void onFailure();
}
