/*
 * Runs the app's launcher activity under Robolectric the way a home screen starts it, then prints
 * every visible text and saves a picture of the screen. The launcher class is looked up from the
 * manifest's launch intent, so no activity is named here. Any dialog shown at start is printed and
 * dismissed, and the update the activity asked for is run. A pause and resume then makes the list
 * redraw before the screen is printed and drawn.
 */
package com.renmeza.statslibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmeza.stats.stubs.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher would, here under Robolectric: run alone with
 * mvn -q test -Dtest=Launch. Prints the texts on screen and writes it to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Stubs.install();
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, so the start dialogs and the update broadcast have
        // already happened.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, main).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            print(dialog.getWindow().getDecorView());
            dialog.dismiss();
        }
        // what Android does for the app: run the update it asked for, then show the screen again
        Support.runStartedServices();
        // onResume redraws from the counters the service just wrote.
        controller.pause().resume();

        View screen = controller.get().getWindow().getDecorView();
        print(screen);
        // NATIVE graphics mode lets draw produce real pixels, and the bitmap takes the decor
        // view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // Visibility is checked only on the TextView itself, so a visible text inside a hidden
        // parent is still printed; empty texts are skipped.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
