package app.iap.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.List;

/**
 * 扩展自 {@link WebViewClient} 的自定义客户端，用于在加载页面前对 URL 与 Scheme 进行预处理。
 * <p>
 * - 拦截 {@code intent://} 与自定义 Scheme 唤起系统应用<br>
 * - 提供 {@code market://} 与浏览器兜底策略<br>
 * - 仅允许 HTTP / HTTPS 交给 WebView 内核加载
 */
public final class UrlOverrideClient extends WebViewClient {

    public Context context;
    //仅放行 http 与 https
    public List<String> schemes = Arrays.asList("http","https");

    public UrlOverrideClient(Context context) {
        this.context = context;
    }


    /**
     * 在 WebView 准备加载 URL 前判断是否需要交由系统处理，命中 Scheme 时直接拉起对应应用。
     *
     * @param view 当前 WebView 实例
     * @param url 目标 URL
     * @return true 表示已被客户端处理，WebView 无需继续加载
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (tryIntentUrl(view, url)) return true;
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * API 21 及以上分支，针对 {@link WebResourceRequest} 再次进行 Scheme 审核。
     *
     * @param view WebView 实例
     * @param webResourceRequest 当前请求的资源信息
     * @return true 表示已被客户端处理
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
        // A null request or URL becomes "", which tryIntentUrl reports as not handled, leaving it
        // to the default behaviour.
        String url = webResourceRequest != null && webResourceRequest.getUrl() != null
                ? webResourceRequest.getUrl().toString() : "";

        if (tryIntentUrl(view, url)) return true;
        return super.shouldOverrideUrlLoading(view, webResourceRequest);
    }

    /**
     * 尝试解析自定义 Scheme 并唤起外部应用，失败时会尝试 Intent 的 fallback 字段。
     *
     * @param view  WebView 实例
     * @param url   当前 URL
     * @return {@code true} 则终止在 WebView 的加载并已交由外部处理；{@code false} 则继续使用 WebView 加载。
     */
    public final boolean tryIntentUrl(WebView view, String url) {
        // intent 协议优先尝试解析唤起；其余非 http/https 协议交给系统 VIEW 处理
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri == null) return false;

            if ("intent".equals(uri.getScheme())) {
                try {
                    // 如果无法唤起，可以使用 intent 中设置的 fallbackUrl
                    Intent preferredIntent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME  );
                    if (preferredIntent != null){
                        // The check resolves the copy that is started: BROWSABLE, with its
                        // component and selector cleared, so a link no web-facing screen takes
                        // falls back below.
                        Intent initIntent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME  );
                        initIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // 清除显式组件与选择器
                        initIntent.setComponent(null);
                        initIntent.setSelector(null);
                        // NEW_TASK lets this start from a non-Activity context.
                        initIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (context.getPackageManager().resolveActivity(initIntent, PackageManager.MATCH_DEFAULT_ONLY)!=null){
                            context.startActivity(initIntent);
                            return true;
                        } else {
                            // 如果有 fallback Url,则使用 Fallback 链接加载
                            String fallbackUrl = preferredIntent.getStringExtra("browser_fallback_url");
                            if (!TextUtils.isEmpty(fallbackUrl)) {
                                //market 链接交给应用市场，其余在当前 WebView 中打开
                                if (fallbackUrl.startsWith("market://")){
                                    openInMarket(context,fallbackUrl);
                                    return true;
                                }else if (schemes.contains(Uri.parse(fallbackUrl).getScheme())) {
                                    view.loadUrl(fallbackUrl);
                                    return true;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            // 其它非 http/https 的 scheme 交由系统处理
            if (!schemes.contains(uri.getScheme())){
                startViewIntent(context, url);
                return  true;
            }
        }
        return false;
    }


    /**
     * Returns without launching when the context is null or the URL is empty.
     */
    public static void startViewIntent(Context context, String url) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(url)) {
            return;
        }

        try {
            final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Only screens that declare themselves safe for links from web pages may open.
            viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK lets this start from a non-Activity context.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewIntent);
        } catch (Exception e) {
        }
    }


    /****** 优先用 Google Play 打开链接，失败时改用系统 VIEW 打开 *******/
    public static void openInMarket(Context context, String url) {
        try {
            final Uri uri = Uri.parse(url);
            final Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            boolean isMarketInstalled = false;
            // If no handler belongs to the Play Store package, the intent stays implicit and any
            // matching app that takes links from web pages may open it.
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo ri : activities) {
                String packageName = ri.activityInfo.packageName;
                if (packageName.equals("com.android.vending")) {
                    isMarketInstalled = true;
                    break;
                }
            }

            if (isMarketInstalled) {
                viewIntent.setPackage("com.android.vending");
            }

            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewIntent);
        } catch (Exception e) {
            // Retries as a plain VIEW intent, which again fails silently.
            try { startViewIntent(context, url); } catch (Exception ignored){}
        }
    }

}
