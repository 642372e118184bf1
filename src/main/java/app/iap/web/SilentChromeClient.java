package app.iap.web;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * WebView 内部使用的自定义 {@link WebChromeClient} 实现类。
 * <p>
 * 该客户端用于拦截并屏蔽 JavaScript 控制台输出。
 * 实现上覆写了 {@link #onConsoleMessage(ConsoleMessage)} 方法并始终返回 {@code true}，
 * 告知 WebView 容器已消费该消息。
 */
public final class SilentChromeClient extends WebChromeClient {

    public SilentChromeClient() {
    }

    /**
     * Returning true marks every console message as consumed, so none reaches the default console
     * logging.
     */
    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // 直接消费 JS 控制台消息
        return true;
    }
}
