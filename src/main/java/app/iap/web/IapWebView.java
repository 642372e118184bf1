package app.iap.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import billing.BillingJsonParser;

import callback.ResultCallback;
import callback.WebViewLoadListener;

import org.json.JSONException;

/**
 * 专为加载支付网页而配置的 WebView。
 * <p>
 * {@link IapWebView} 继承自 {@link WebView}，在构造阶段开启硬件加速、
 * 调整缓存与布局策略、注入自定义 UA 以及挂载 JavaScript 桥接对象，
 * 并统一处理加载错误与 H5 回传结果。
 */
public class IapWebView extends WebView {

    /** H5 桥接回传的回调，由容器通过 {@link #setH5ToCallBack(ResultCallback)} 注入。 */
    public ResultCallback h5Callback;
    /** WebView 加载过程的监听器，加载出错时通知外部。 */
    public WebViewLoadListener loadListener;

    /**
     * 使用 {@link Context} 初始化 {@link WebView}。<br/>
     * Runtime 创建 WebView 时会调用此构造方法。
     *
     * @param context {@link Context}
     */
    public IapWebView(@NonNull Context context) {
        super(context);
        configureSettings();
    }

    /**
     * 使用 {@link AttributeSet} 初始化 {@link WebView}. <br/>
     * 创建自定义 WebView 或者 Xml 文件时会调用此构造方法。
     *
     * @param context {@link Context}
     * @param attributeSet {@link AttributeSet}
     */
    public IapWebView(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        configureSettings();
    }

    /**
     * 使用 {@link AttributeSet} 初始化 {@link WebView}. <br/>
     * 创建自定义 WebView 或者 Xml 文件时会调用此构造方法。
     *
     * @param context {@link Context}
     * @param attributeSet {@link AttributeSet}
     * @param defStyle 自定义样式
     */
    public IapWebView(@NonNull Context context, @Nullable AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        configureSettings();
    }

    /**
     * 为当前 WebView 挂载自定义 {@link WebViewClient}，复用宿主传入的实现。
     *
     * @param iapWebViewClient 宿主传入的客户端
     */
    public void setViewClient(WebViewClient iapWebViewClient) {
        // This replaces the H5ErrorClient set in configureSettings. After that,
        // loadListener.onError only fires if the new client calls it.
        this.setWebViewClient(iapWebViewClient);
    }

    /**
     * 注册 H5 桥接回调，用于接收解析后的 H5 回传结果。
     *
     * @param resultCallback 回调实例
     */
    public void setH5ToCallBack(ResultCallback resultCallback) {
        this.h5Callback = resultCallback;
    }

    /**
     * 设置 WebView 加载监听器，页面加载出错时回调。
     *
     * @param webViewLoadListener 自定义监听器实例
     */
    public void setWebViewLoadListener(WebViewLoadListener webViewLoadListener) {
        this.loadListener = webViewLoadListener;
    }

    /**
     * 解析 H5 回传结果并通知宿主，随后释放 WebView 资源。
     *
     * @param jsonString H5 页面回传的 JSON 字符串
     */
    public final void notifyAndDestroy(String jsonString) {
        // With no callback, parsing is skipped. A JSON parse failure is only printed. In both
        // cases the view is still destroyed below.
        if (this.h5Callback != null) {
            try {
                BillingJsonParser.parseResponse(jsonString, h5Callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 投递到主线程销毁 WebView
        post(this::destroy);
    }

    /**
     * 对 WebView 进行彻底回收，确保不留存从父容器持有的引用，防止内存泄露。
     */
    @Override
    public final void destroy() {
        // 1. 从父容器里移除自己
        ViewParent parent = getParent();
        // Detach first so the parent releases this view. The cast assumes any parent is a
        // ViewGroup.
        if (parent != null) {
            ((ViewGroup) parent).removeView(this);
        }

        // 2. 停止加载、关闭 JS、清理历史
        setOnTouchListener(null);
        stopLoading();
        getSettings().setJavaScriptEnabled(false);
        clearHistory();
        // The blank page replaces the current document after JS is turned off, so the old page
        // stops running before final teardown.
        loadUrl("about:blank");

        // 3. 再交给父类做最终销毁
        removeAllViews(); // 解绑所有子元素
        // Failures in the platform teardown are only printed, so a failing destroy does not
        // propagate to the caller.
        try {
            super.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 统一配置 WebView 的渲染、安全以及通信策略。
     * <p>
     * 开启硬件加速，定制 UA、注入 JS 桥接对象，并设置自定义 {@link android.webkit.WebViewClient} 与 {@link android.webkit.WebChromeClient}。
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void configureSettings() {
        // 1. 提前设置透明背景，避免加载期白屏
        setBackgroundColor(Color.TRANSPARENT);
        // 2. 启用硬件加速
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // 3. 关闭 Chrome 远程调试
        // This is a static, process-wide switch. It turns off remote debugging for every WebView
        // in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);
        // 4. 初始化核心 WebView Settings：开启 JS / 缩放 / DOM 等基础能力
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        // Every load goes to the network; cached responses are never used.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // A fixed value of 100 keeps page text from following the system font-size setting.
        webSettings.setTextZoom(100);
        // 5. 避免重复注入 UA 字符串
        String serverUA = webSettings.getUserAgentString();
        // Keeps the suffix single if configureSettings runs again: "Mozilla/5.0 (...)/iapPay" is
        // left as is rather than becoming ".../iapPay/iapPay".
        if (!serverUA.contains("/iapPay")) {
            webSettings.setUserAgentString(serverUA + "/iapPay");
        }

        // 6. 注入 JS 桥：向页面暴露 IapJsKit，供 H5 调用原生能力
        addJavascriptInterface(new IapJsBridge(this), "IapJsKit");

        //自定义WebViewClient 捕获页面加载失败
        setWebViewClient(new H5ErrorClient(this));
        //忽略控制台日志
        setWebChromeClient(new SilentChromeClient());
    }
}
