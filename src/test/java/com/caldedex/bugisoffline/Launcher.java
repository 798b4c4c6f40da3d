package com.caldedex.bugisoffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start in its host, Robolectric: runs a player screen (-Dscreen=AudioPlayerActivity,
 * the default, or -Dscreen=Audioplayer_1613787204_0f60130afb), prints its title and its tracks'
 * titles and writes target/SCREEN.png. Run by the Maven profile "start" (see README), not by the
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "AudioPlayerActivity");
        Host host = new Host();
        Activity activity = Robolectric.buildActivity(
                Class.forName("com.caldedex.bugisoffline." + screen).asSubclass(Activity.class)).setup().get();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        host.runUntil("tracks shown", () -> tracks.getChildCount() > 0);
        System.out.println("Screen: " + activity.getTitle());
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println("Track: " + ((TextView) tracks.getChildAt(i)).getText());
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
