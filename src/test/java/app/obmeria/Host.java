package app.obmeria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.obmeria.core.OpenVpnService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the phone's part for the tests and the start: builds OpenVpnService and answers binds
 * with it, runs each started service's start command, launches each started activity of the app
 * and answers the VPN consent with RESULT_OK.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final OpenVpnService service = Robolectric.buildService(OpenVpnService.class).create().get();
    public Activity front;

    public Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
    }

    public Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        if (!activity.isFinishing()) {
            front = activity;
        }
        return activity;
    }

    /** Runs what is due on the main looper and what was started, until nothing more is. */
    public void run() throws ClassNotFoundException {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(intent, 0, 1);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    launch(intent);
                    busy = true;
                }
            }
        }
    }

    /** Lets real and main-looper time pass together until the condition holds or time is up. */
    public boolean waitFor(BooleanSupplier condition, long millis) throws Exception {
        for (long waited = 0; ; waited += 50) {
            run();
            if (condition.getAsBoolean() || waited >= millis) {
                return condition.getAsBoolean();
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
