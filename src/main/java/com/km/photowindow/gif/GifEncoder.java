/*
 * Stores an output stream, a loop count and a frame delay, then turns each Bitmap into ARGB ints
 * and passes them to the library encoder. That encoder is created lazily, using the first frame's
 * width and height. Callers must call start, then the setters, then addFrame for every frame, then
 * finish. setRepeat only counts if it comes before the first frame, while a delay applies to every
 * frame added after it is set, because one options object is shared.
 */
package com.km.photowindow.gif;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF frame by frame. The file format is handed on to com.squareup.gifencoder,
 * which is opened on the first frame, since the GIF takes that frame's size.
 */
public class GifEncoder {

    private int repeat;
    private final ImageOptions options = new ImageOptions();
    private OutputStream out;
    private com.squareup.gifencoder.GifEncoder encoder;

    /**
     * 0 loops forever.
     */
    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setDelay(int milliseconds) {
        options.setDelay(milliseconds, TimeUnit.MILLISECONDS);
    }

    public void start(OutputStream out) {
        this.out = out;
    }

    public void addFrame(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        // getPixels fills row by row with a stride of width, so a 160x120 frame gives 19200 ints.
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            if (encoder == null) {
                encoder = new com.squareup.gifencoder.GifEncoder(out, width, height, repeat);
            }
            encoder.addImage(pixels, width, options);
        } catch (IOException e) {
            // Write errors are printed and not rethrown, so the caller is not told that a frame
            // was lost.
            e.printStackTrace();
        }
    }

    /**
     * Ends the file, then flushes and closes the stream.
     */
    public void finish() {
        try {
            encoder.finishEncoding();
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
