/*
 * Robolectric tests pin down four public helpers: AppHelper's choice of camera folder and its
 * app-settings intent, ViewPostHelper's deferred callback, and ShapePathFactory's null for unknown
 * shape types. Each test builds its own Android state (shadow external storage, a set-up Activity,
 * the main looper) and asserts only on what the helper returns or starts. The private folder()
 * helper fills DCIM with named folders holding a given number of empty .jpg files.
 */
package com.km.photowindow.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.km.photowindow.photoeffect.ShapePathFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Test
    public void cameraDirIsCameraElseTheFullestDcimFolderElsePictures() throws IOException {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // With DCIM still empty, the Pictures directory is the expected fallback.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                AppHelper.getCameraDir());
        // Screenshots, with 2 files, is expected to beat .thumbnails (5) and Facebook (4), so
        // these two folders must not count as candidates.
        folder(dcim, ".thumbnails", 5);
        folder(dcim, "Facebook", 4);
        folder(dcim, "Holiday", 1);
        File fullest = folder(dcim, "Screenshots", 2);
        assertEquals(fullest, AppHelper.getCameraDir());
        // Camera wins even with 0 files, so its name takes precedence over any file count.
        File camera = folder(dcim, "Camera", 0);
        assertEquals(camera, AppHelper.getCameraDir());
    }

    @Test
    public void openAppSettingsStartsThisAppsSettingsInANewTask() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppHelper.openAppSettings(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The package is written out literally, so it must match the package the test build runs
        // under.
        assertEquals(Uri.parse("package:com.km.photowindow"), started.getData());
        // A bitmask check lets the intent carry other flags besides NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void postCallbackRunsOnceTheQueueGetsThereAndSkipsNull() {
        View view = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
        final List<View> ready = new ArrayList<>();
        ViewPostHelper.postCallback(view, new ViewPostHelper.ViewCallback() {
            @Override
            public void onViewReady(View v) {
                ready.add(v);
            }
        });
        // A null callback is expected to be skipped without throwing.
        ViewPostHelper.postCallback(view, null);
        // Nothing has run yet, which shows the callback is posted rather than called inline.
        assertTrue(ready.isEmpty());
        // Idling the main looper runs the queued post; one entry means the real callback ran once
        // and the null one added nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ready.size());
        assertEquals(view, ready.get(0));
    }

    @Test
    public void createShapeGivesNullForAnUnknownType() {
        assertNull(ShapePathFactory.createShape(0, new Rect(0, 0, 10, 10)));
        assertNull(ShapePathFactory.createShape(7, new Rect(0, 0, 10, 10)));
    }

    private static File folder(File parent, String name, int files) throws IOException {
        File folder = new File(parent, name);
        // mkdirs and createNewFile return false if the entry already exists, so a repeated name
        // fails the test here.
        assertTrue(folder.mkdirs());
        for (int i = 0; i < files; i++) {
            assertTrue(new File(folder, i + ".jpg").createNewFile());
        }
        return folder;
    }
}
