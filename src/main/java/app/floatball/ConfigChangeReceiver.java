/*
 * Forwards each configuration-change broadcast to the FloatBallManager it was built with, which
 * tears everything down when its activity is gone and otherwise reacts to a possible orientation
 * change.
 */
package app.floatball;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class ConfigChangeReceiver extends BroadcastReceiver {

  public final FloatBallManager manager;

  public ConfigChangeReceiver(FloatBallManager manager) {
    this.manager = manager;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(manager.logTag, "ChangeReceiver = ");
    Activity curActivity = manager.getActivity();
    if (curActivity == null) {
      manager.dismissAll();
      return;
    }
    manager.onOrientationChanged(curActivity);
  }
}
