/*
 * Launches the launcher activity under Robolectric with native graphics, then follows the chain of
 * screens: each activity is built from the Intent the previous one started, idled, and its window
 * drawn to a numbered PNG. Storage permissions are granted before the first screen. The chain ends
 * when a screen starts nothing or after the fifth screen.
 */
package com.lordavia.start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lordavia.common.act.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host (not a test; README's start command runs it): launches the
 * launcher activity as the launcher does, follows each Intent it starts and writes a PNG of
 * every screen shown to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Robolectric's application for this run; permissions are granted on it before any
        // activity asks.
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the user grants storage access when asked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File("target/screens");
        // mkdirs also creates missing parent folders; its result is ignored, so a folder left from
        // an earlier run is reused.
        dir.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        // The screen cap keeps a splash that restarts itself, or two screens that start each
        // other, from looping without end.
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            // Only explicit Intents can be followed: the component's class name is the class that
            // gets built.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs main-looper tasks that are already due, so work posted during create or resume
            // has happened before the picture is taken.
            shadowOf(Looper.getMainLooper()).idle();
            // Numbered names such as "1-SplashActivity.png" sort in the order the screens were
            // shown.
            File png = new File(dir, screen + "-" + type.getSimpleName() + ".png");
            save(activity.getWindow().getDecorView(), png);
            System.out.println("screen " + screen + ": " + type.getName() + " -> " + png);
            // Takes the oldest Intent this activity started; null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void save(View view, File png) throws Exception {
        // A decor view that was never laid out has zero size, so the picture falls back to 480 by
        // 800 pixels.
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
