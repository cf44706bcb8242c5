package com.prinetra.pj;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the player under Robolectric, its host, against the stand-in audio server at the
 * base-URL setting: shows the playlist, taps the first track, prints what the screen shows and
 * saves a screenshot to target/player.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerLaunch {

    @Test
    public void launch() throws Exception {
        Audioplayer player = Robolectric.buildActivity(Audioplayer.class).setup().get();
        RecyclerView grid = (RecyclerView) player.findViewById(R.id.grid);
        Host host = new Host();
        // the host's part: the load, then the expand when there is no saved playlist yet
        long deadline = System.currentTimeMillis() + 10000;
        // The grid stays empty until the playlist broadcast has arrived, which can take more than
        // one round of services.
        while (grid.getChildCount() == 0 && System.currentTimeMillis() < deadline) {
            host.runStartedServices();
        }

        // a tap fetches the track's tag from the server; the result arrives on the main looper
        grid.getChildAt(0).performClick();
        // Stops on either result: info loaded, or an error toast.
        while (!player.infoLoaded && ShadowToast.getTextOfLatestToast() == null
            && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("cell " + i + ": " + ((TextView) grid.getChildAt(i)).getText());
        }
        System.out.println("info line: " + ((TextView) player.findViewById(R.id.info_line)).getText());
        if (player.infoLoaded) {
            System.out.println("dialog 2: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } else {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }

        View decor = player.getWindow().getDecorView();
        // The decor view's size comes from the qualifiers. Drawing real pixels needs NATIVE
        // graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Throws if the target directory does not exist.
        try (OutputStream out = new FileOutputStream("target/player.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/player.png");
    }
}
