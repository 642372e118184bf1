/*
 * Runs the example game end to end under Robolectric. It either installs StoreApp into the
 * application or, when example.web is true, makes StoreApp.BIND_ACTION unbindable so that binding
 * fails. It then starts the game activity and drains the main looper, opening each screen the game
 * asked for in turn.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;
import com.xiaomi.billingclient.ui.ProxyBillingActivity;

import store.StoreApp;

/**
 * Starts ExampleGameActivity under Robolectric with the store stand-in installed, or, with
 * -Dexample.web=true, with no store, so that the web fallback and its page stand-in serve it:
 * mvn -B -ntp test -Dtest=ExampleRun [-Dexample.web=true]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        Application application = RuntimeEnvironment.getApplication();
        StoreApp store = null;
        // Boolean.getBoolean reads a system property, so without -Dexample.web=true the StoreApp
        // branch runs.
        if (Boolean.getBoolean("example.web")) {
            shadowOf(application).declareActionUnbindable(StoreApp.BIND_ACTION);
        } else {
            store = StoreApp.install(application);
        }
        Activity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // Android would run the screens that the library starts; here they run in turn.
        idle();
        // Idling after each screen lets screens that it starts appear on the next pass; the loop
        // ends when none is left.
        for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null; idle()) {
            // An intent without a component gets an empty name, matches neither branch and is
            // passed over.
            String screen = started.getComponent() == null ? "" : started.getComponent().getClassName();
            if (screen.equals(ProxyBillingActivity.class.getName())) {
                store.answerPayment(Robolectric.buildActivity(ProxyBillingActivity.class, started).setup().get());
            } else if (screen.equals(ClientPaymentWebActivity.class.getName())) {
                Robolectric.buildActivity(ClientPaymentWebActivity.class, started).setup();
            }
        }
    }

    private static void idle() {
        // A full second of looper time also runs callbacks posted with delays of up to one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
