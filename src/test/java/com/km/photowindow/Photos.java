/*
 * Builds test photos from a computed red gradient, saves them as JPEGs in the app's cache, and
 * opens the editor with the same imgUrl extra the launcher sends, so tests can skip the picker.
 * The gradient lets tests find edges: wherever the photo is drawn again inside a window, red drops
 * back to a low value.
 */
package com.km.photowindow;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.km.photowindow.photoeffect.PhotoWindowActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helpers: photos written as JPEG files, the editor opened on one as the launcher opens it,
 * and what a view draws.
 */
public final class Photos {

    /**
     * Red rises from 0 at the left edge to 255 at the right; green 0, blue 128.
     */
    public static Bitmap gradient(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // This is integer division: for width 400, x 200 gives 127 and x 399 gives 254.
                bitmap.setPixel(x, y, Color.rgb(x * 255 / width, 0, 128));
            }
        }
        return bitmap;
    }

    public static File jpeg(String name, Bitmap bitmap) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps colours within the tests' tolerances. Reusing a name overwrites the
            // earlier file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    public static PhotoWindowActivity openEditor(File photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoWindowActivity.class)
                .putExtra("imgUrl", photo.getPath());
        return Robolectric.buildActivity(PhotoWindowActivity.class, intent).setup().get();
    }

    public static SwitchCompat animateSwitch(PhotoWindowActivity editor) {
        Toolbar toolbar = editor.findViewById(R.id.toolbar);
        // The switch is found inside the action view of the toolbar's animate menu item.
        return toolbar.getMenu().findItem(R.id.action_animate).getActionView()
                .findViewById(R.id.switchbutton);
    }

    public static Bitmap draw(View view) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
