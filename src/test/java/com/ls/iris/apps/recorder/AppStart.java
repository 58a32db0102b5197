/*
 * Starts the manifest's launcher activity under Robolectric and records what it shows. It finds
 * the package's launcher activities, builds the first one through setup, then repeatedly sleeps
 * and idles the main looper so posted results reach the screen. The decor view is printed
 * depth-first, measured, laid out and drawn into a 480x800 bitmap, each showing dialog is printed
 * and drawn centred on top, and the bitmap is saved as PNG.
 */
package com.ls.iris.apps.recorder;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the program in its host, Robolectric: the manifest's application, then its launcher
 * activity; prints the shown screen's view tree and writes target/start.png. Not a test (it
 * asserts nothing): run it with {@code mvn test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The unlock service's stand-in (stubs/); the unlock SDK's URLs point at it.
        com.calveria.stub.BastionServer.start(app);
        System.out.println("application: " + app.getClass().getName());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // setPackage limits the query to this app's own launcher activities; the first one found
        // is used.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // With no launcher activity, the run ends here and no picture is written.
        if (launchers.isEmpty()) {
            System.out.println("no launcher activity yet");
            return;
        }
        Class<? extends Activity> type = Class.forName(launchers.get(0).activityInfo.name)
                .asSubclass(Activity.class);
        // setup takes the activity through create, start, postCreate, resume and visible, so its
        // views are attached to a window before they are read.
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        System.out.println("launcher: " + type.getName());
        // Lets the screen's background loads (loaders, tasks) finish and deliver.
        for (int i = 0; i < 20; i++) {
            // Each of the 20 rounds waits 50 ms for background threads to post their results, then
            // runs what the main looper holds: about one second in all.
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Measured and laid out at exactly the bitmap's 480x800, so the drawing fills the bitmap
        // and no more.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Dialogs shown over the screen (their own windows) are printed and drawn on top.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View decor = dialog.getWindow().getDecorView();
                System.out.println("dialog:");
                print(decor, "  ");
                // 440 wide leaves a 20 px margin on each side of the 480 canvas; the height may be
                // anything up to 800.
                decor.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
                decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
                // Saved and restored around each dialog, so one dialog's translation does not
                // shift the next.
                canvas.save();
                // Centres vertically: a dialog measured 300 high is drawn from y = (800 - 300) / 2
                // = 250.
                canvas.translate(20, (800 - decor.getMeasuredHeight()) / 2f);
                decor.draw(canvas);
                canvas.restore();
            }
        }
        // The path is relative to the working directory; try-with-resources closes the stream even
        // if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    /**
     * Prints one line per view, children indented two spaces deeper than their parent: class name,
     * id, TextView text in quotes, and "(hidden)" for any visibility other than VISIBLE.
     */
    private static void print(View view, String indent) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // Ids missing from the resources, such as generated ones, make the lookup throw;
                // the raw number is printed instead.
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException ignored) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String hidden = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getName() + id + text + hidden);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
