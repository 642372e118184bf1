package app.iap.web;

import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import callback.WebViewLoadListener;

/**
 * 为 {@link IapWebView} 定制的 {@link WebViewClient}。
 * <p>
 * 作为 WebView 专用客户端，它会在网页加载出错时自动触发
 * {@link WebViewLoadListener#onError()} 回调，从而让调用方处理加载失败的情况。
 */
public final class H5ErrorClient extends WebViewClient {

    /**
     * The listener is read from this view on every error rather than copied here, so it can be set
     * or replaced after this client is attached.
     */
    public final IapWebView webView;

    /**
     * 通过 {@link IapWebView} 对象初始化客户端。
     */
    public H5ErrorClient(IapWebView webView) {
        this.webView = webView;
    }

    /**
     * 处理 API 23 及以上页面加载出错的场景。
     * <p>
     * 参见 {@link WebViewClient#onReceivedError(WebView, WebResourceRequest, WebResourceError)}。
     */
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Log.d("TAG = ", "onReceivedError");
        // This overload is only called on API 23 and above. When no listener is set, the error is
        // logged but nobody is notified.
        if (webView.loadListener != null) webView.loadListener.onError();
    }
}
