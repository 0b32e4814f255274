/*
 * Wraps the GIF's path in a FileProvider content URI and sends it through an ACTION_SEND chooser
 * with read permission granted. It then closes without ever setting a layout.
 */
package com.km.photowindow.photoeffect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import com.km.photowindow.R;

import java.io.File;

/**
 * Offers the saved GIF, whose path comes in the imageUrl extra, to other apps, then finishes.
 */
public class SharingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File gif = new File(getIntent().getStringExtra("imageUrl"));
        // getUriForFile throws if the file lies outside the roots configured for this authority.
        // The receiving app resolves the URI through this authority.
        Uri uri = FileProvider.getUriForFile(this, "com.km.photowindow.fileprovider", gif);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/gif");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this flag the chosen app could not open the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getString(R.string.share)));
        finish();
    }
}
