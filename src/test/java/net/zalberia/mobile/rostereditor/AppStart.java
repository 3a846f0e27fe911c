/*
 * Starts the app's launcher activity under Robolectric from a plain main method, lets queued
 * startup work finish, then prints the visible texts of the screen and any showing dialogs and
 * writes a PNG of them. Run holds the single test; settle, printTexts and copyTree are its
 * helpers, called in the order start needs: copy files, launch, settle, print, draw.
 */
package net.zalberia.mobile.rostereditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part only: starts the app in Robolectric as Android would (the manifest's Application and launcher
 * activity), lets the startup tasks run to the end, prints the texts on screen and writes a screenshot.
 * Usage (README): mvn -q test-compile exec:exec@start [-Dstart.files=DIR] — DIR's files (data/, rosters/,
 * settings/) are put where the app keeps them.
 */
public class AppStart {

    /**
     * JUnitCore runs Run so the Robolectric runner is used without a test framework launcher; the
     * exit code is 0 only when the run succeeded, and failure traces go to stderr.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The qualifiers fix the screen size in dp, and native graphics mode makes draw produce real
     * pixels for the screenshot.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void start() throws Exception {
            // An empty property skips the copy, so the app starts with whatever its files
            // directory already holds.
            String files = System.getProperty("start.files", "");
            if (!files.isEmpty()) {
                // The files go into the app's external files directory, since that is where the
                // app keeps data, rosters and settings.
                copyTree(Paths.get(files), RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath());
            }
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), OpenRosterActivity.class.getName());
            // setup() takes the activity through create, start and resume, so the decor view is
            // laid out and has a size before drawing.
            Activity activity = Robolectric.buildActivity(OpenRosterActivity.class, launch).setup().get();
            settle();
            View screen = activity.getWindow().getDecorView();
            System.out.println("== Screen: " + activity.getClass().getSimpleName());
            printTexts(screen);
            // Only dialogs still showing are printed; dismissed ones stay in the shown list.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("== Dialog");
                    printTexts(dialog.getWindow().getDecorView());
                }
            }
            File png = new File(System.getProperty("start.screenshot", "target/start.png"));
            // The bitmap is sized to the laid-out decor view of the activity.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    View window = dialog.getWindow().getDecorView();
                    // A translucent colour goes over the whole screen image before each dialog is
                    // drawn centred on top of it; save and restore undo the translation for the
                    // next dialog.
                    canvas.drawColor(0x99000000);
                    canvas.save();
                    canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                    window.draw(canvas);
                    canvas.restore();
                }
            }
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screenshot: " + png.getAbsolutePath());
        }

        /** Runs the main looper until background tasks have posted their results and nothing is left. */
        static void settle() throws InterruptedException {
            // The loop ends after 1500 ms with no queued work on the main looper, or after 60 s in
            // all; each idle resets the quiet time, and the 50 ms sleep gives background threads
            // time to post their results.
            long quietSince = System.currentTimeMillis(), end = quietSince + 60_000;
            while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
                if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    quietSince = System.currentTimeMillis();
                }
                Thread.sleep(50);
            }
        }

        static void printTexts(View view) {
            // An invisible view is skipped together with all its children.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) {
                    System.out.println(text);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }

        static void copyTree(Path from, Path to) throws Exception {
            try (Stream<Path> paths = Files.walk(from)) {
                // Files.walk yields each directory before its contents, so target directories
                // exist before files are copied into them; existing files are replaced.
                for (Path path : (Iterable<Path>) paths::iterator) {
                    // The relative path goes through toString so it can be resolved against a
                    // target on another file system.
                    Path target = to.resolve(from.relativize(path).toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
