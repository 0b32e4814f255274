/*
 * Saves the editor's selection as a GIF through the toolbar and inspects the file with Java's
 * ImageIO GIF reader: frame count, size, delay, loop block, watermark, and whether the zoom
 * advances. Background work is forced to run inline and finishes once the main looper is idled.
 * After that the editor starts SharingActivity, and the tests take the file's path from that
 * started intent. Storage is a temporary folder shared across tests and set as both external
 * storage and its public folders.
 */
package com.km.photowindow.photoeffect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;

import com.km.photowindow.Photos;
import com.km.photowindow.R;
import com.km.photowindow.util.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveAndShareTest {

    /**
     * One folder for all tests, since FileProvider keeps the roots it first saw.
     */
    private static Path storage;

    private PhotoWindowActivity editor;

    @Before
    public void openEditor() throws Exception {
        if (storage == null) {
            // Created once and kept for the whole run, so every test's files stay under the first
            // root.
            storage = Files.createTempDirectory("storage");
        }
        // As on a device, the public folders lie in external storage, which the FileProvider serves.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // AsyncTask work runs at once on the calling thread instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        editor = Photos.openEditor(Photos.jpeg("photo.jpg", Photos.gradient(400, 300)));
    }

    @Test
    public void savesOneZoomCycleAsALoopingGifWithTheWatermarkAndSharesIt() throws Exception {
        File gif = save();
        // The GIF lands in the camera folder under the faked public storage.
        assertEquals(AppHelper.getCameraDir(), gif.getParentFile());
        assertEquals("GIF saved", ShadowToast.getTextOfLatestToast());
        byte[] bytes = Files.readAllBytes(gif.toPath());
        // The signature must be GIF89a, the version that allows the looping application extension.
        assertEquals("GIF89a", new String(bytes, 0, 6, "US-ASCII"));

        ImageReader reader = reader(gif);
        // A 160x120 first quad gives 14 frames of 160x120 for one zoom cycle.
        assertEquals(14, reader.getNumImages(true));
        for (int i = 0; i < 14; i++) {
            BufferedImage frame = reader.read(i);
            assertEquals(160, frame.getWidth());
            assertEquals(120, frame.getHeight());
            // delayTime is counted in hundredths of a second, so 10 means 100 ms per frame.
            assertEquals("10", metadata(reader, i, "GraphicControlExtension").getAttribute("delayTime"));
            // (115, 102) lies in the watermark, which is near white in all three channels.
            assertTrue(isLogo(frame.getRGB(115, 102)));
        }
        // NETSCAPE2.0 block: sub-block 1, loop count 0 (forever).
        Element loop = metadata(reader, 0, "ApplicationExtension");
        assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
        // The user object holds sub-block id 1, then the loop count as two little-endian bytes, 0
        // and 0.
        assertArrayEquals(new byte[]{1, 0, 0}, (byte[]) ((IIOMetadataNode) loop).getUserObject());
        // The zoom advances from frame to frame.
        assertFalse(reader.read(0).getRGB(80, 60) == reader.read(7).getRGB(80, 60));
    }

    @Test
    public void paidSavesOfTheQuadAndOfAShapeHaveNoWatermark() throws Exception {
        // commit writes synchronously, so the purchase flag is stored before the save runs.
        editor.getSharedPreferences("inapppurchase", Context.MODE_PRIVATE).edit().putBoolean("purchased", true).commit();
        List<BufferedImage> quad = frames(save());
        assertFalse(isLogo(quad.get(0).getRGB(115, 102)));

        editor.findViewById(R.id.imageview_heart).performClick();
        List<BufferedImage> heart = frames(save());
        assertEquals(14, heart.size());
        assertEquals(160, heart.get(0).getWidth());
        // The heart frame is 115 px tall, 5 less than the quad's, so the sample moves up from 102
        // to 97 to keep the same offset from the bottom.
        assertEquals(115, heart.get(0).getHeight());
        assertFalse(isLogo(heart.get(0).getRGB(115, 97)));
    }

    @Test
    public void unpaidSavesOfAShapeHaveTheWatermark() throws Exception {
        // A shape saved without the purchase flag keeps the watermark at the quad's spot.
        editor.findViewById(R.id.imageview_oval).performClick();
        List<BufferedImage> oval = frames(save());
        assertEquals(14, oval.size());
        assertEquals(160, oval.get(0).getWidth());
        assertTrue(isLogo(oval.get(0).getRGB(115, 102)));
    }

    @Test
    public void aSelectionAwayFromTheCentreIsSavedAsTheZoomShowsIt() throws Exception {
        // The first quad, 160x120 about the view's centre, is dragged 70 px left and 50 px up.
        WindowView windowView = editor.findViewById(R.id.windowview);
        windowView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 182, 0));
        windowView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 90, 132, 0));
        BufferedImage frame = frames(save()).get(0);
        // The zoom fills the view's width about its centre, where the frame takes the quad's size.
        Bitmap zoom = Photos.draw(windowView);
        // Frame pixel (x, y) is compared with view pixel (80 + x, 122 + y), the 160x120 middle of
        // the zoomed view.
        for (int[] p : new int[][]{{5, 5}, {40, 20}, {150, 10}, {20, 90}, {80, 60}}) {
            int expected = zoom.getPixel(80 + p[0], 122 + p[1]);
            int saved = frame.getRGB(p[0], p[1]);
            // Shifts of 0, 8 and 16 compare blue, green and red separately, each within 24 to
            // allow for GIF palette loss.
            for (int shift = 0; shift <= 16; shift += 8) {
                assertEquals(p[0] + "," + p[1], expected >> shift & 0xff, saved >> shift & 0xff, 24);
            }
        }
    }

    @Test
    public void aCameraFolderThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        // The Camera folder is one where no file can be made, as /proc is even for root.
        Path readOnly = Files.createTempDirectory("readonly");
        Files.createDirectories(readOnly.resolve(Environment.DIRECTORY_DCIM));
        // Pointing DCIM/Camera at /proc makes creating the GIF fail.
        Files.createSymbolicLink(readOnly.resolve(Environment.DIRECTORY_DCIM).resolve("Camera"), Paths.get("/proc"));
        ShadowEnvironment.setExternalStoragePublicDirectory(readOnly);
        pressSave();
        // A failed save must neither start SharingActivity nor report the GIF as saved.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals("GIF not saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingOffersTheGifToOtherAppsThroughTheFileProvider() throws Exception {
        File gif = save();
        Intent open = new Intent(editor, SharingActivity.class).putExtra("imageUrl", gif.getPath());
        SharingActivity sharing = Robolectric.buildActivity(SharingActivity.class, open).setup().get();
        Intent chooser = shadowOf(sharing).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.km.photowindow.fileprovider", uri.getAuthority());
        try (InputStream in = sharing.getContentResolver().openInputStream(uri)) {
            // Reading through the content resolver shows that the FileProvider serves this exact
            // file.
            assertArrayEquals(Files.readAllBytes(gif.toPath()), in.readAllBytes());
        }
        assertTrue(sharing.isFinishing());
    }

    /**
     * The toolbar's save action, run to its end.
     */
    private void pressSave() {
        Toolbar toolbar = editor.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        // Idling the main looper runs whatever the save posted back, so the toast and the sharing
        // intent exist afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves; returns the file handed to SharingActivity.
     */
    private File save() {
        pressSave();
        Intent sharing = shadowOf(editor).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), sharing.getComponent().getClassName());
        File gif = new File(sharing.getStringExtra("imageUrl"));
        // The path must name an existing regular file, not a folder or a missing file.
        assertTrue(gif.isFile());
        return gif;
    }

    private static ImageReader reader(File gif) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        return reader;
    }

    private static Element metadata(ImageReader reader, int frame, String node) throws Exception {
        // Reads the GIF reader's native metadata tree for one frame and returns the first node
        // with the given tag.
        Element tree = (Element) reader.getImageMetadata(frame).getAsTree("javax_imageio_gif_image_1.0");
        return (Element) tree.getElementsByTagName(node).item(0);
    }

    private static List<BufferedImage> frames(File gif) throws Exception {
        ImageReader reader = reader(gif);
        List<BufferedImage> frames = new ArrayList<>();
        // getNumImages(true) scans the whole file to count its frames.
        for (int i = 0; i < reader.getNumImages(true); i++) {
            frames.add(reader.read(i));
        }
        return frames;
    }

    private static boolean isLogo(int rgb) {
        // All three channels above 230 count as the near-white watermark, which leaves room for
        // palette error.
        return (rgb & 0xff) > 230 && (rgb >> 8 & 0xff) > 230 && (rgb >> 16 & 0xff) > 230;
    }
}
