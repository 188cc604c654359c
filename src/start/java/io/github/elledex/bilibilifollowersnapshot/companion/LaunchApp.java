/*
 * Launches the app under Robolectric the way a launcher would and records what appears. It asks
 * the package manager for the launch intent and builds the named activity through its full life
 * cycle. It then drains the main looper and prints the two status texts and any showing alert
 * dialog with its visible buttons. Last, it renders the activity's decor view, with any showing
 * dialog centered on top, into one ARGB bitmap and writes it as a PNG, so the console output and
 * the image show the same moment.
 */
package io.github.elledex.bilibilifollowersnapshot.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches the app under Robolectric the way Android does, through the manifest's
 * MAIN/LAUNCHER activity and its life cycle, prints what the screen shows and writes a PNG of it
 * to target/launch.png. Run it with `mvn -q test-compile surefire:test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the merged manifest's MAIN/LAUNCHER entry and is null when there
        // is none; the next line turns that into a clear failure instead of a NullPointerException
        // on getComponent.
        Intent launcher = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (launcher == null) throw new IllegalStateException("manifest has no launcher activity");
        // asSubclass makes a launcher component that is not an Activity fail here with
        // ClassCastException, before buildActivity is reached.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() drives create, start, post-create, resume and visible in order, with the launch
        // intent attached, so the activity starts as it would on a device.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Runs work posted during start, such as a dialog shown after resume, so the prints below
        // see it.
        ShadowLooper.idleMainLooper();

        System.out.println("activity: " + launcher.getComponent().flattenToShortString());
        System.out.println("status: " + text(activity.findViewById(R.id.nativeStatus)));
        System.out.println("save location: " + text(activity.findViewById(R.id.savedFolderStatus)));
        // Only the most recently created dialog is inspected; an older dialog that is still
        // showing is neither printed nor drawn.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("dialog: " + shadowOf(alert).getTitle());
            for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
                Button button = alert.getButton(which);
                // Absent or hidden buttons are skipped, so a dialog with only a positive button
                // prints a single label.
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("  [" + button.getText() + "]");
                }
            }
        }

        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // The dialog has its own window outside the activity's view tree, so it is drawn
            // separately after shifting the canvas to center it; e.g. a 1080-wide screen and a
            // 900-wide dialog give an x offset of 90.
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f,
                    (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // The relative path resolves against the working directory, and the target folder must
        // already exist or FileOutputStream throws FileNotFoundException.
        File png = new File("target/launch.png");
        try (FileOutputStream output = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /**
     * Returns a TextView's current text, or an empty string for a null or non-text view, so a
     * layout without those ids prints blanks instead of failing.
     */
    private static String text(View view) {
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
    }
}
