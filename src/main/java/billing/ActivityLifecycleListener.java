/*
 * Ties the floating ball and the payment client's state to one activity's lifecycle. The
 * application sends callbacks for every activity, so each hook first compares against the bound
 * activity. A resume refreshes the float ball's orientation. A destroy dismisses the float view,
 * clears the client's activity state and unregisters this listener.
 */
package billing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.floatball.FloatBallManager;

/**
 * Activity生命周期监听器
 */
public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    public final BillingClient client;
    public final Activity activity;

    public ActivityLifecycleListener(BillingClient client, Activity activity) {
        this.client = client;
        this.activity = activity;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        Log.d(client.tag, "onActivityResumed");
        // The identity check filters out the app's other activities, which also reach this
        // callback.
        if (this.activity == activity) {
            FloatBallManager.Holder.instance.onOrientationChanged(this.activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        Log.d(client.tag, "onActivityDestroyed");
        if (activity == this.activity) {
            client.dismissFloatView();
            client.activityRef = null;
            client.floatViewEnabled = false;

            // Unregistering last stops further callbacks for an activity that is gone; without it
            // this listener would stay registered with the application.
            this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

}
