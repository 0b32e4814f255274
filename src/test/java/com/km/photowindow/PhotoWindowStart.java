/*
 * Follows the launcher test's route but takes the photo from a system property. Instead of
 * asserting anything, it ends by rasterising the editor's whole decor view, so its only output is
 * a PNG for a person to look at.
 */
package com.km.photowindow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.km.photowindow.photoeffect.PhotoWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not one of the tests: starts the app under Robolectric on the photo
 * given as -Dphoto=FILE. It launches MainActivity, clicks its button, answers the picker with that
 * file (the gallery's part), lets the editor open and lay out, then writes what the screen shows to
 * target/screen.png and prints that path.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoWindowStart {

    @Test
    public void start() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.button_choose).performClick();
        ShadowActivity shadowLauncher = shadowOf(launcher);
        Intent picker = shadowLauncher.getNextStartedActivity();
        // Without -Dphoto the property is null, and new File(null) throws NullPointerException
        // before any result is delivered.
        Uri photo = Uri.fromFile(new File(System.getProperty("photo")));
        shadowLauncher.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));

        Intent open = shadowLauncher.getNextStartedActivity();
        PhotoWindowActivity editor = Robolectric.buildActivity(PhotoWindowActivity.class, open).setup().get();
        // After setup the decor view has been measured and laid out, so it has a nonzero size to
        // draw into.
        Bitmap screen = Photos.draw(editor.getWindow().getDecorView());
        // The absolute path makes the printed line usable from any directory. The target folder
        // must already exist, because FileOutputStream does not create parent folders.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }
}
