/*
 * Coordinates a floating ball, its web panel and a queue of coupon, image and toast popups over a
 * host activity, through one process-wide instance. attachActivity posts showFloatView to the main
 * thread, which parses the JSON config, registers for configuration changes, prunes stored
 * show-limit records, shows the ball and then the first allowed start-game and connect-delay
 * popups. Only one popup shows at a time: showPopup queues items while any typeNShowing flag is
 * set, and showNextFromQueue feeds them back one by one. dismissPopups clears the handler, the
 * queue and every popup and sets skipNextShow; dismissAll also removes the ball and the receiver.
 */
package app.floatball;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.iap.web.IapWebView;
import billing.BillingJsonParser;
import billing.util.BillingHelper;
import billing.util.DeviceInfo;
import billing.util.JsonListUtils;
import billing.util.PrefsHelper;
import cashier.popup.CouponWindowManager;
import cashier.popup.FloatBallController;
import cashier.popup.ImagePopupManager;
import cashier.popup.ToastPopupManager;
import cashier.popup.WebPopupManager;
import config.ApiUrls;
import connection.ConnectionInfo;

import com.xiaomi.billingclient.floating.WebActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FloatBallManager {

  /**
   * Holder idiom: the JVM initializes Holder, and so builds the single instance, on first access
   * to Holder.instance.
   */
  public static final class Holder {
    public static final FloatBallManager instance = new FloatBallManager();
  }

  public final String                logTag                  = FloatBallManager.class.getSimpleName();
  /**
   * Held weakly so the manager does not keep the host alive; it is replaced by each attachActivity
   * call with a non-null reference, even when that activity is already gone.
   */
  public               WeakReference<Activity>     activityRef;
  /**
   * Every post in this class goes through this main-looper handler, which is what lets
   * dismissPopups cancel pending shows and delayed queue runnables with one
   * removeCallbacksAndMessages(null).
   */
  public final         Handler             mainHandler       = new Handler(Looper.getMainLooper());
  @Nullable
  public               ConfigChangeReceiver        changeReceiver;
  public               Application application;
  public FloatConfig floatConfig;

  /** 推送消息队列 */
  public final  LinkedList<FloatConfig.PopupItem>          pendingQueue        = new LinkedList<>();
  /** 是否暂停弹框轮询 */
  public        boolean                            paused              = false;
  public        boolean                            suspended           = false;
  /**
   * Set by dismissPopups. It makes the next showFloatView return early and blocks
   * showNextFromQueue until that call clears it.
   */
  public        boolean                            skipNextShow;
  /**
   * Each flag is set when showPopup starts a popup of type 1, 2 or 3; while any of them is true,
   * showPopup queues new items instead of showing them.
   */
  public        boolean                            type1Showing        = false;
  public        boolean                            type2Showing        = false;
  public        boolean                            type3Showing        = false;
  /**
   * Orientation recorded by the last showFloatView; it stays null until then, which makes
   * onOrientationChanged skip its comparison.
   */
  public        Boolean                            isLandscape;

  public final Activity getActivity() {
    // Null when nothing was attached or the activity was collected; showPopup and the receiver
    // both treat null as the host being gone.
    if (activityRef == null) return null;
    return activityRef.get();
  }

  public final void attachActivity(WeakReference<Activity> activityRef,
      String configJson) {
    if (activityRef == null) {
      return;
    }
    this.activityRef = activityRef;

    Activity activity = activityRef.get();
    // The reference is stored even in this case, but no show is posted for a gone activity.
    if (BillingHelper.isActivityGone(activity)) {
      return;
    }

    // Kept so that registerReceiver in showFloatView and unregisterReceiver in dismissAll use the
    // same context object.
    application = (Application) activity.getApplicationContext();
    // Runs on the main thread. A dismissPopups before it runs drops this post, because it
    // removes every callback.
    mainHandler.post(() -> showFloatView(activity, configJson));
  }

  /**
   * dismissPopups runs first, so skipNextShow is set and the next showFloatView returns early.
   */
  public final void dismissAll() {
    Log.d(logTag, "dismissAllFloatView()");
    dismissPopups();
    FloatBallController.Holder.instance.cancelAnimation();
    FrameLayout floatBallView = FloatBallController.Holder.instance.floatBallView;
    if (floatBallView != null) {
      // removeViewImmediate is called only for a view that is still in a window and has a known
      // window manager; the reference is cleared either way, so the controller forgets the ball
      // even if it was never attached.
      if (floatBallView.isAttachedToWindow()
          && FloatBallController.Holder.instance.windowManager != null) {
        FloatBallController.Holder.instance.windowManager
            .removeViewImmediate(FloatBallController.Holder.instance.floatBallView);
      }
      FloatBallController.Holder.instance.floatBallView = null;
    }
    if (changeReceiver != null) {
      // Unregistering stops further configuration broadcasts, so the receiver cannot call back
      // into a dismissed manager.
      application.unregisterReceiver(changeReceiver);
      changeReceiver = null;
    }
  }

  /**
   * 显示浮球和弹框，弹框根据类型分为优惠券、图片、Toast消息
   *
   * @param activity 当前宿主游戏
   * @param configJson  弹框配置消息
   */
  private void showFloatView(Activity activity, String configJson) {
    WebView webView = new IapWebView(activity);
    webView.loadUrl(ApiUrls.couponPopUrl);

    // Only one show is consumed: the flag is cleared here, so the following attachActivity shows
    // normally.
    if (skipNextShow) {
      skipNextShow = false;
      return;
    }

    Activity curActivity = getActivity();
    if (BillingHelper.isActivityGone(curActivity)) return;
    // 判断横竖屏，监听屏幕旋转动作
    isLandscape = DeviceInfo.isLandscape(curActivity);
    // A receiver from an earlier show is replaced, not left registered beside the new one.
    if (changeReceiver != null) {
      application.unregisterReceiver(changeReceiver);
    }
    changeReceiver = new ConfigChangeReceiver(this);
    // Context.RECEIVER_EXPORTED exists only from API 33, so older releases use the overload
    // without a flags argument.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      application.registerReceiver(changeReceiver,
          new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED),
          Context.RECEIVER_EXPORTED);
    } else {
      application.registerReceiver(changeReceiver,
          new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    FloatConfig floatConfig;
    // An empty or malformed config stores null below, and nothing is shown or pruned.
    if (BillingJsonParser.isInvalidJson(configJson)) {
      floatConfig = null;
    } else {
      floatConfig = new FloatConfig();
      try {
        JSONObject configObject = new JSONObject(configJson);
        // testId and testGroups go into the shared ConnectionInfo.INSTANCE, so they stay set even
        // if the catch below later discards floatConfig.
        ConnectionInfo experimentConfig = ConnectionInfo.INSTANCE;
        experimentConfig.testId = configObject.optString("testId");
        experimentConfig.testGroups = configObject.optString("testGroups");
        JSONObject floatBallObject = configObject.optJSONObject("floatingBall");
        if (floatBallObject != null) {
          FloatConfig.FloatBallConfig floatBallConfig = new FloatConfig.FloatBallConfig();
          floatBallConfig.panelUrl = floatBallObject.optString("panelUrl");
          // The opt reads return defaults instead of throwing: a missing x or y gives NaN, which
          // the float cast keeps, and a missing panelUrl gives an empty string.
          floatBallConfig.xRatio = (float) floatBallObject.optDouble("x");
          floatBallConfig.yRatio = (float) floatBallObject.optDouble("y");
          floatConfig.floatBall = floatBallConfig;
        }
        floatConfig.startGamePopups =
            BillingJsonParser.parsePopups(configObject.optJSONArray("startGamePopup"));
        floatConfig.pullSkuPopups =
            BillingJsonParser.parsePopups(configObject.optJSONArray("pullSkuPopup"));
        floatConfig.connectDelayPopups =
            BillingJsonParser.parsePopups(configObject.optJSONArray("connectDelayPopup"));
      } catch (JSONException e) {
        Log.d("w", "parseFloatViewConfig fail \uff1a " + e.getMessage());
        floatConfig = null;
      }
    }

    // Stored even when null, so a failed parse clears any earlier config.
    this.floatConfig = floatConfig;
    if (floatConfig == null) return;

    List<FloatConfig.PopupItem> startGamePopups = floatConfig.startGamePopups;
    List<FloatConfig.PopupItem> connectDelayPopups = floatConfig.connectDelayPopups;
    List<FloatConfig.PopupItem> pullSkuPopups = floatConfig.pullSkuPopups;

    // 每次打开，去除进行中使用到onlyPerGame缓存
    PrefsHelper.removeOncePerGame(getActivity());

    // 汇总所有弹框配置
    List<FloatConfig.PopupItem> allHandleList = new ArrayList<>();
    // allHandleList combines all three lists only to decide which once_only ids are still
    // configured; this method never shows pullSkuPopups.
    if (startGamePopups != null && startGamePopups.size() > 0) {
      allHandleList.addAll(startGamePopups);
    }
    if (connectDelayPopups != null && connectDelayPopups.size() > 0) {
      allHandleList.addAll(connectDelayPopups);
    }
    if (pullSkuPopups != null && pullSkuPopups.size() > 0) {
      allHandleList.addAll(pullSkuPopups);
    }
    // 清理超过一天的每天一次弹框缓存数据
    String oncePerDay = PrefsHelper.getPref(getActivity(), "once_per_day");
    if (!TextUtils.isEmpty(oncePerDay)) {
      try {
        JSONArray oncePerDayJSONArray = new JSONArray(oncePerDay);
        // Walks backwards so that JSONArray.remove(i) never shifts an entry still to be checked;
        // an entry survives only while its age is at most one day, e.g. a popUpTime 25 hours ago
        // is removed and one 23 hours ago is kept.
        for (int i = oncePerDayJSONArray.length() - 1; i >= 0; i--) {
          JSONObject jsonObject = oncePerDayJSONArray.optJSONObject(i);
          if (jsonObject != null) {
            long popUpTime = jsonObject.optLong("popUpTime");
            long currentTimeMillis = System.currentTimeMillis();
            if ((currentTimeMillis - popUpTime) > TimeUnit.DAYS.toMillis(1)) {
              oncePerDayJSONArray.remove(i);
            }
          }
        }
        PrefsHelper.putPref(getActivity(), "once_per_day", oncePerDayJSONArray.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // 清理已不在配置中的只显示一次弹框缓存数据
    String noOncePref = PrefsHelper.getPref(getActivity(), "once_only");
    if (!TextUtils.isEmpty(noOncePref)) {
      ArrayList<String> noOnceList = JsonListUtils.parseList(noOncePref);
      // Also walks backwards for the same reason; an id is kept if any item in allHandleList has
      // it, so a popup dropped from the config loses its record and can show again if it is added
      // back.
      for (int i = noOnceList.size() - 1; i >= 0; i--) {
        String item = noOnceList.get(i);
        boolean contains = false;
        for (int j = 0; j < allHandleList.size(); j++) {
          FloatConfig.PopupItem popupItem = allHandleList.get(j);
          if (popupItem.id.equals(item)) {
            contains = true;
            break;
          }
        }
        if (!contains) {
          noOnceList.remove(i);
        }
      }
      JSONArray jsonArray = new JSONArray(noOnceList);
      PrefsHelper.putPref(getActivity(), "once_only", jsonArray.toString());
    }
    // 显示浮球
    FloatConfig.FloatBallConfig floatBall = this.floatConfig.floatBall;
    if (floatBall != null) {
      Log.d(logTag, "show float ball");
      // 先加载网页
      WebPopupManager webPopup = WebPopupManager.InstanceHolder.instance;
      WeakReference<Activity> hostRef = this.activityRef;
      // The panel is created only once; when webPanel already exists, its stored activity, window
      // manager and URL are left as they were, even if panelUrl changed.
      if (webPopup.webPanel == null) {
        webPopup.activityRef = hostRef;
        Activity hostActivity = hostRef.get();
        if (!BillingHelper.isActivityGone(hostActivity)) {
          webPopup.application = (Application) hostActivity.getApplicationContext();
          webPopup.hostActivity = hostActivity;
          webPopup.windowManager = hostActivity.getWindowManager();
          String panelUrl = floatBall.panelUrl;
          webPopup.currentUrl = panelUrl;
          webPopup.createPanel(panelUrl);
        }
      }
      // 再添加浮球
      showFloatBall(this.activityRef, floatBall);
    }
    // 处理游戏开始弹框
    if (startGamePopups != null && startGamePopups.size() > 0) {
      // Each list shows at most one item, the first that shouldShow allows; the start-game call
      // runs first, so if it starts a popup, showPopup queues the connect-delay one behind it.
      showFirstAvailable(startGamePopups);
    }
    // 处理连接延迟弹框
    if (connectDelayPopups != null && connectDelayPopups.size() > 0) {
      showFirstAvailable(connectDelayPopups);
    }
  }

  public final void showFloatBall(@NonNull WeakReference<Activity> activityRef,
      @NonNull FloatConfig.FloatBallConfig floatBall) {
    FloatBallController.Holder.instance.show(activityRef, floatBall, () -> {
      WebPopupManager.InstanceHolder.instance.show(null); // 展开大面板（从浮球点击）
    });
  }

  /**
   * 关闭所有弹框
   */
  public final void dismissPopups() {
    Log.d(logTag, "dismissFloatView()");
    skipNextShow = true;
    // This drops the posted showFloatView, the delayed queue runnables from showPopup and anything
    // else on mainHandler, not only popup work.
    mainHandler.removeCallbacksAndMessages(null);
    pendingQueue.clear();
    WebPopupManager.InstanceHolder.instance.dismiss(true);
    CouponWindowManager.InstanceHolder.INSTANCE.dismiss();
    ImagePopupManager.InstanceHolder.instance.dismiss();
    ToastPopupManager.InstanceHolder.instance.dismiss();
  }

  public final boolean shouldShow(@NonNull FloatConfig.PopupItem popup) {
    // 判断是否显示
    boolean available = false;
    // Checking also records: for showType 1 and 3 the id is written to its stored list before true
    // is returned, so a second call for the same id returns false. Any other showType returns
    // false.
    if (popup.showType == 1) {
      // 只显示一次
      String noOncePref = PrefsHelper.getPref(getActivity(), "once_only");
      if (TextUtils.isEmpty(noOncePref)) {
        // 缓存为空时新建列表
        ArrayList<String> noOnceList = new ArrayList<>();
        noOnceList.add(popup.id);
        String onceOnlyJson = JsonListUtils.toJson(noOnceList);
        PrefsHelper.putPref(getActivity(), "once_only", onceOnlyJson);
        available = true;
      } else {
        // 判断数据是否包含了
        ArrayList<String> noOnceList = JsonListUtils.parseList(noOncePref);
        // An id stays in once_only until showFloatView prunes it for no longer being in the
        // config.
        if (noOnceList.contains(popup.id)) {
          available = false;
        } else {
          noOnceList.add(popup.id);
          // 保存新缓存内容
          String onceOnlyJson = JsonListUtils.toJson(noOnceList);
          PrefsHelper.putPref(getActivity(), "once_only", onceOnlyJson);
          available = true;
        }
      }
    } else if (popup.showType == 2) {
      // 每天一次
      available = shouldShowPerDay(popup);
    } else if (popup.showType == 3) {
      // 每局游戏一次
      String oncePerGame = PrefsHelper.getPref(getActivity(), "once_per_game");
      // Same check-and-record scheme as showType 1, kept under the once_per_game key instead.
      if (TextUtils.isEmpty(oncePerGame)) {
        // 缓存为空时新建列表
        ArrayList<String> oncePerGameArray = new ArrayList<>();
        oncePerGameArray.add(popup.id);
        String perGameJson = JsonListUtils.toJson(oncePerGameArray);
        PrefsHelper.putPref(getActivity(), "once_per_game", perGameJson);
        available = true;
      } else {
        // 判断数据是否包含了
        ArrayList<String> oncePerGameArray = JsonListUtils.parseList(oncePerGame);
        if (oncePerGameArray.contains(popup.id)) {
          available = false;
        } else {
          oncePerGameArray.add(popup.id);
          // 保存新缓存内容
          String perGameJson = JsonListUtils.toJson(oncePerGameArray);
          PrefsHelper.putPref(getActivity(), "once_per_game", perGameJson);
          available = true;
        }
      }
    }
    return available;
  }

  /**
   * Stores one popUpId/popUpTime object per id in once_per_day; a new id is recorded with the
   * current time and allowed, and a JSON error blocks the popup.
   */
  public final boolean shouldShowPerDay(@NonNull FloatConfig.PopupItem popup) {
    boolean available = true;

    String oncePerDay = PrefsHelper.getPref(getActivity(), "once_per_day");
    if (TextUtils.isEmpty(oncePerDay)) {
      try {
        JSONArray oncePerDayJSONArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("popUpId", popup.id);
        jsonObject.put("popUpTime", System.currentTimeMillis());
        oncePerDayJSONArray.put(jsonObject);
        PrefsHelper.putPref(getActivity(), "once_per_day", oncePerDayJSONArray.toString());
        available = true;
      } catch (JSONException e) {
        e.printStackTrace();
        available = false;
      }
    } else {
      try {
        JSONArray oncePerDayJSONArray = new JSONArray(oncePerDay);
        boolean contain = false;
        for (int i = 0; i < oncePerDayJSONArray.length(); i++) {
          // 取对应推送id判断上次推送时间
          JSONObject jsonObject = oncePerDayJSONArray.optJSONObject(i);
          String popUpId = jsonObject.optString("popUpId");
          if (TextUtils.equals(popup.id, popUpId)) {
            contain = true;
            // 取出对应id的挂件的最新弹出时间，计算是否在24小时之前
            long popUpTime = jsonObject.optLong("popUpTime");
            // Exactly one day counts as passed, because only a smaller gap blocks; an allowed show
            // does not update popUpTime here.
            long currentTimeMillis = System.currentTimeMillis();
            // 距最新弹出时间不足24小时，更新时间且不展示
            if ((currentTimeMillis - popUpTime) < TimeUnit.DAYS.toMillis(1)) {
              jsonObject.put("popUpTime", System.currentTimeMillis());
              PrefsHelper.putPref(getActivity(), "once_per_day",
                  oncePerDayJSONArray.toString());
              available = false;
            } else {
              // 否则支持展示
              available = true;
            }
            break;
          }
        }
        if (!contain) {
          // 新id，直接添加，返回true
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("popUpId", popup.id);
          jsonObject.put("popUpTime", System.currentTimeMillis());
          oncePerDayJSONArray.put(jsonObject);
          PrefsHelper.putPref(getActivity(), "once_per_day", oncePerDayJSONArray.toString());
          available = true;
        }
      } catch (JSONException e) {
        e.printStackTrace();
        available = false;
      }
    }
    return available;
  }

  /**
   * 有延迟的话先加入到消息队列中
   */
  public final void showPopup(@NonNull FloatConfig.PopupItem item) {
    // With no host, the item is dropped, not queued.
    if (getActivity() == null) return;

    if (type1Showing || type2Showing || type3Showing) {
      // While another popup shows, a delayed item waits on mainHandler for its delay and then
      // joins the queue with delay 0, so it is not delayed twice; it is shown at once only if
      // nothing is showing and the queue is neither suspended nor paused.
      if (item.delayMillis > 0) {
        mainHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            item.delayMillis = 0;
            pendingQueue.offer(item);
            if (!type1Showing && !type2Showing && !type3Showing
                && !suspended && !paused) {
              showNextFromQueue();
            }
          }
        }, item.delayMillis);
      } else {
        // offer appends to the tail, so showNextFromQueue returns queued items in arrival order.
        pendingQueue.offer(item);
      }
      return;
    }

    int type = item.type;
    // A type other than 1, 2 or 3 sets no flag and shows nothing, so the item is dropped.
    if (type == 1) {
      // 展示优惠券
      type1Showing = true;
      CouponWindowManager.InstanceHolder.INSTANCE.showCouponDelayed(activityRef, item, new CouponDismissCallback(this));
    } else if (type == 2) {
      // 弹出图片
      type2Showing = true;
      ImagePopupManager.InstanceHolder.instance.showDelayed(activityRef, item, new ImageDismissCallback(this));
    } else if (type == 3) {
      // Toast消息
      type3Showing = true;
      ToastPopupManager.InstanceHolder.instance.showDelayed(activityRef, item, new ToastDismissCallback(this));
    }
  }

  /**
   * 从队列中取出下一个弹框展示
   */
  public final void showNextFromQueue() {
    // Shows at most one item per call; showPopup puts it back at the tail if a type flag is still
    // set.
    if (suspended) return;
    if (paused) return;
    if (skipNextShow) return;

    FloatConfig.PopupItem next = pendingQueue.poll();
    if (next != null) {
      showPopup(next);
    }
  }

  /**
   * 按顺序依次弹出，直到有一个成功展示，或全部失败
   */
  public final void showFirstAvailable(List<FloatConfig.PopupItem> list) {
    if (list == null || list.size() <= 0) return;

    for (int i = 0; i < list.size(); i++) {
      FloatConfig.PopupItem it = list.get(i);
      // Items rejected by shouldShow are skipped; the one that passes is already recorded as shown
      // by shouldShow, even if showPopup then only queues it or drops it for a missing activity.
      if (shouldShow(it)) { // 处理重复性弹窗的逻辑
        showPopup(it);
        return;
      }
    }
  }

  /**
   * 屏幕方向变更
   */
  public final void onOrientationChanged(Activity curActivity) {
    // 获取当前横竖屏状态
    boolean isLandscape = DeviceInfo.isLandscape(curActivity);
    // 更新浮球位置
    FloatBallController.Holder.instance.moveToEdge();
    Log.d(logTag, "mIsScreenHorizontal = " + this.isLandscape);
    // Compares against the orientation stored by showFloatView, which is not updated here: after
    // showing in portrait, a rotation to landscape dismisses the popups, and rotating back to
    // portrait matches the stored value and dismisses nothing.
    if (this.isLandscape != null && isLandscape != this.isLandscape) {
      Log.d(logTag, "change different and update");
      dismissPopups();
    }
  }

  /** 在WebActivity中打开网页 */
  public final void openWebPage(String url) {
    Activity activity = getActivity();
    // Returns without pausing when the host is gone or the URL is empty.
    if (BillingHelper.isActivityGone(activity)) return;
    if (TextUtils.isEmpty(url)) return;

    Intent intent = new Intent(activity, WebActivity.class);
    intent.putExtra("extra_url", url);
    activity.startActivity(intent);
    // paused makes showNextFromQueue and the delayed queue runnables hold items until paused is
    // cleared.
    paused = true;
    showNextFromQueue();
  }

  /** 启动其他客户端的页面 */
  public final void startClientAction(String sdkOrderId, String action, String heightPercent) {
    Activity activity = getActivity();
    if (activity == null) return;
    Intent intent = BillingHelper.buildAppIntent(action, heightPercent);
    // 应用跳转条件是其他三方应用存在
    if (!BillingHelper.canResolveIntent(activity, intent)) {
      Log.d(logTag, "Current client doesn't support. action = " + action);
      return;
    }
    // sdkOrderId is sent under the userId extra name.
    intent.putExtra("userId", sdkOrderId);
    activity.startActivity(intent);
  }

}
