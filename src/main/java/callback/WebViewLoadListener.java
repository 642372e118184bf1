/*
 * Page load notifications; loadPage sends its request only after onLoaded.
 */
package callback;

public interface WebViewLoadListener {
    /**
     * 页面加载完成时回调
     */
    void onLoaded();

    /**
     * 页面加载失败时回调
     */
    void onError();
}
