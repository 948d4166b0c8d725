package com.zaldelin.tucky;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.zaldelin.hub.HubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start: runs the app as a user would, under Robolectric (its host), with the hub stand-in on
 * this machine. It resolves the launcher activity from the manifest, runs it through its splash
 * wait, follows where it routes, optionally takes the user's next step ("demo": Login's demo
 * button), then saves a PNG of the screen under target/ and prints the screen's visible texts.
 * Not part of the test suite: mvn -B -q test-compile exec:exec [-Dstart=demo]
 */
public class AppStart {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            HubServer hub = new HubServer();
            try {
                hub.start(8089);
            } catch (IOException alreadyRunning) {
                hub = null;
            }
            Application app = RuntimeEnvironment.getApplication();
            // On a phone the system creates FirebaseInitProvider before the app starts.
            FirebaseApp.initializeApp(app);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
            Activity screen = open(launch.setClassName(app, launcher.activityInfo.name));
            screen = follow(screen);
            if ("demo".equals(System.getProperty("start"))) {
                screen.findViewById(R.id.ui_start_btn_demo).performClick();
                screen = follow(screen);
            }
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = System.getProperty("target") + "/start-" + screen.getClass().getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + png + ")");
            printTexts(root);
            if (hub != null) {
                hub.stop();
            }
        }

        private static Activity open(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        }

        /** Waits (bounded) for the screen to start another activity, and opens it. */
        private static Activity follow(Activity from) throws Exception {
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    return follow(open(next));
                }
                Thread.sleep(50);
            }
            return from;
        }

        private static void printTexts(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
