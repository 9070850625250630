/*
 * Stand-in for the device's part of starting the app: a launcher icon tap. It resolves the
 * launcher activity through the package manager's launch intent for the manifest's package,
 * creates it under the manifest's application, gives its window focus, runs the main looper until
 * the setup thread has reported, prints the status line and writes a screenshot to target/.
 * Run it with: mvn test -Dtest=StartApp (a plain mvn test leaves it out).
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
public class StartApp {
    /** Starts the app as a launcher icon does and returns its controller, resumed. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper until the launcher's setup has reported, and returns its status line. */
    public static String awaitSetup(Activity activity) throws InterruptedException {
        for (int wait = 0; wait < 3000; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView status = find(activity.getWindow().getDecorView(), "Ready to play", "Setup failed");
            if (status != null) return status.getText().toString();
            Thread.sleep(10);
        }
        throw new AssertionError("The launcher's setup did not report");
    }

    /** The views of a type in the tree, in drawing order. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** The first TextView in the tree whose text starts with one of the given prefixes. */
    public static TextView find(View view, String... prefixes) {
        for (TextView text : views(view, TextView.class))
            for (String prefix : prefixes)
                if (text.getText().toString().startsWith(prefix)) return text;
        return null;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test public void start() throws Exception {
        Activity activity = launch().windowFocusChanged(true).get();
        System.out.println("Launcher: " + awaitSetup(activity));
        screenshot(activity, "target/launcher.png");
        System.out.println("Screenshot: target/launcher.png");
    }
}
