/*
 * Asks the system for any image, copies the returned content into one fixed cache file, and starts
 * PhotoWindowActivity with that file's path in the imgUrl extra. A pick only counts when both the
 * request code and RESULT_OK match. A failed copy starts nothing.
 */
package com.km.photowindow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.km.photowindow.photoeffect.PhotoWindowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher: lets the user pick a photo and opens it in PhotoWindowActivity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Lets onActivityResult tell the picker's answer apart from any other result.
     */
    private static final int REQUEST_PICK_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void onClickChoose(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick can arrive with null data, so this check has to come before data is
        // read.
        if (requestCode != REQUEST_PICK_PHOTO || resultCode != RESULT_OK) {
            return;
        }
        // PhotoWindowActivity reads a file path, so the picked content is copied into the cache.
        File photo = new File(getCacheDir(), "photo");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(photo)) {
            // The content is copied in 8 KB chunks until read returns -1 at its end. The same
            // cache name is reused, so each pick overwrites the previous copy.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Returning here means the editor is never opened on a copy that broke off part way.
            return;
        }
        Intent intent = new Intent(this, PhotoWindowActivity.class);
        intent.putExtra("imgUrl", photo.getPath());
        startActivity(intent);
    }
}
