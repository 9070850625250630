/*
 * Registers one activity lifecycle listener and acts only when the activity with a fixed class
 * name resumes: it passes that activity to s.g, then schedules a one-time long toast. The static
 * fields are shared by every instance, and current tracks the resumed activity until pause, stop
 * or destroy clears it.
 */
package org.lorvolin.oni7;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

import java.lang.ref.WeakReference;

public final class Entry extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so repeated install calls register only one listener; it is not synchronized.
     */
    private static boolean registered;
    private static boolean shown;
    /**
     * Weak, so this static field does not keep a finished activity alive.
     */
    private static WeakReference<Activity> current = new WeakReference<>(null);

    @Override public void onCreate() {
        super.onCreate();
        install(this);
    }

    public static void install(Application application) {
        if (!registered) {
            application.registerActivityLifecycleCallbacks(new Entry());
            registered = true;
        }
    }

    @Override public void onActivityResumed(final Activity activity) {
        if (!activity.getClass().getName().equals("com.zalsaren.oni.LaunchActivity")) return;
        current = new WeakReference<>(activity);
        try {
            s.g(activity);
        } catch (RuntimeException error) {
            Log.w("AV-ONI", "Update check unavailable", error);
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        // Show the toast once, waiting (up to 20 retries) for the activity window to gain focus.
        handler.postDelayed(new Runnable() {
            int retries;
            @Override public void run() {
                // A pause or a newer resume changes current, which stops this runnable. Timing:
                // first try at 700 ms, then at most 20 retries 250 ms apart, so the last is near
                // 5700 ms.
                if (shown || current.get() != activity || activity.isFinishing() || activity.isDestroyed()) return;
                if (!activity.hasWindowFocus()) {
                    if (retries++ < 20) handler.postDelayed(this, 250);
                    return;
                }
                Toast.makeText(activity, "DEMO.EXAMPLE", Toast.LENGTH_LONG).show();
                // Set only after showing, so a run that gave up lets a later resume try again.
                shown = true;
                Log.i("AV-ONI", "ready");
            }
        }, 700);
    }

    private void forget(Activity activity) {
        if (current.get() == activity) current = new WeakReference<>(null);
    }

    @Override public void onActivityPaused(Activity activity) { forget(activity); }
    @Override public void onActivityStopped(Activity activity) { forget(activity); }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) { forget(activity); }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
}
