/*
 * Resolves the launcher activity from the manifest's launch intent and loads its class by name, so
 * the run starts whatever activity the manifest names. It draws the window into a bitmap using
 * real rendering from the NATIVE graphics mode, then reads the menu rows and tabs as AppTest does.
 */
package de.cyritix.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.cyritix.client.system.CyriTixActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: does the host's part of starting the app, saves the screen to
 * target/start.png and prints the menu and the library tabs. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when no activity is declared as launcher, which
        // would fail on the next line.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs only the messages due now, unlike AppTest.idle, which also moves the clock ahead.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // Uses the size from the layout pass that setup ran; a width or height of 0 makes
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The cast takes the launcher to be CyriTixActivity.
        ListView menu = ((CyriTixActivity) activity).getMenuFragment().getListView();
        ListAdapter entries = menu.getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            View row = entries.getView(i, null, menu);
            System.out.println("Menu: " + ((TextView) row.findViewById(R.id.row_title)).getText());
        }
        ActionBar bar = activity.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            System.out.println("Tab: " + bar.getTabAt(i).getText());
        }
        System.out.println("Screen saved to target/start.png");
    }
}
