/*
 * Robolectric tests that run the launcher end to end. Clicking the choose button starts an image
 * picker. A faked OK result carrying a file URI makes the launcher copy the file and start the
 * editor, while a cancelled result starts nothing. The shadow activity records every started
 * intent, and getNextStartedActivity hands them back one at a time in order.
 */
package com.km.photowindow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NavUtils;

import com.km.photowindow.photoeffect.PhotoWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void picksAPhotoAndOpensItInTheEditorWhoseUpLeadsBack() throws Exception {
        // A small 40x30 photo keeps decoding quick. Its path is passed as a file URI, so the
        // launcher's content resolver reads it like picked content.
        File photo = Photos.jpeg("picked.jpg", Photos.gradient(40, 30));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.button_choose).performClick();
        ShadowActivity shadowLauncher = shadowOf(launcher);
        Intent picker = shadowLauncher.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        shadowLauncher.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent open = shadowLauncher.getNextStartedActivity();
        assertEquals(PhotoWindowActivity.class.getName(), open.getComponent().getClassName());
        File copy = new File(open.getStringExtra("imgUrl"));
        // The copy must match the picked file byte for byte, because the launcher streams it
        // unchanged.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));

        PhotoWindowActivity editor = Robolectric.buildActivity(PhotoWindowActivity.class, open).setup().get();
        // The editor's parent activity resolves to the launcher, which is where Up navigation
        // leads.
        assertEquals(MainActivity.class.getName(),
                NavUtils.getParentActivityIntent(editor).getComponent().getClassName());
    }

    @Test
    public void aCancelledPickStartsNothing() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.button_choose).performClick();
        ShadowActivity shadowLauncher = shadowOf(launcher);
        // Passing null data together with RESULT_CANCELED also shows that the launcher checks the
        // result code before it touches the data.
        shadowLauncher.receiveResult(shadowLauncher.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowLauncher.getNextStartedActivity());
    }
}
