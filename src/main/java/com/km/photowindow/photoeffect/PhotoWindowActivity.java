/*
 * Hosts the photo-window editor. It reads an image path from the launching intent and, once the
 * window view is first laid out, decodes a screen-sized, upright bitmap and hands it to the
 * WindowView. Shape buttons pass an effect code to the view and swap the icons so only the chosen
 * one shows as selected, while the restore button calls refreshPolygons. The toolbar switch drives
 * the view's animation, and the save action exports the view off the main thread and opens
 * SharingActivity with the saved path. Interstitial ads are shown at creation and on back press
 * when one is ready.
 */
package com.km.photowindow.photoeffect;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.dexati.adclient.AdInterstitialHelper;
import com.km.inapppurchase.PurchasePrefs;
import com.km.photowindow.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PhotoWindowActivity extends AppCompatActivity {


    private String imageUrl;
    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) taken from the image's EXIF orientation.
     * It is set as a side effect of loadScaledBitmap, and any other orientation value or an EXIF
     * read failure gives 0.
     */
    private int degree;
    private ImageView bricksView;
    private ImageView circleView;
    private ImageView ovalView;
    private ImageView heartView;
    private ImageView rectangleView;
    private ImageView triangleView;
    private ImageView restoreView;
    private WindowView windowView;


    /**
     * Decodes the file at imgPath in two passes so the full-size image is never loaded: the first
     * pass reads only its size, the second decodes with a power-of-two sample size, and the result
     * is then rotated upright. Throws IOException when the file cannot be opened.
     */
    private Bitmap loadScaledBitmap(String imgPath) throws IOException {
        DisplayMetrics screenMetrics = getResources().getDisplayMetrics();
        int screenWidth = screenMetrics.widthPixels;
        int screenHeight = screenMetrics.heightPixels;

        File imgFile = new File(imgPath);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills outWidth
        // and outHeight; a fresh stream is opened for the real decode because this one has been
        // read.
        options.inJustDecodeBounds = true;
        FileInputStream boundsStream = new FileInputStream(imgFile);
        BitmapFactory.decodeStream(boundsStream, null, options);
        boundsStream.close();
        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;
        
        // get Exif and extract camera rotation as degree
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exifReader = new ExifInterface(imgPath);
            orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degree = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degree = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degree = 270;
            } else {
                degree = 0;
            }
        } catch (IOException e) {
            degree = 0;
        }
        
        int targetSize;
        // The shorter screen side is the target, so both sides of the decoded image stay at least
        // that long when the source allows.
        if(screenWidth < screenHeight)
            targetSize = screenWidth;
        else targetSize = screenHeight;


        int reqWidth = imgWidth;
        int reqHeight = imgHeight;
        int scaling = 1;
        
        // Halves only while both halves would still reach the target. Example: a 4000x3000 image
        // on a 1080x1920 screen gives target 1080; 2000x1500 passes, so scaling becomes 2, but
        // 1000 is below 1080, so the loop stops and the image decodes at about 2000x1500.
        while (reqWidth / 2 >= targetSize
                && reqHeight / 2 >= targetSize) {
            reqWidth /= 2;
            reqHeight /= 2;
            scaling *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scaling;
        FileInputStream imageStream = new FileInputStream(imgFile);
        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();
        // A file that does not decode gives null, which is returned as it is.
        if(degree != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // The matrix turns the pixels by degree, swapping width and height for 90 and 270; the
            // unrotated bitmap is recycled at once since only the rotated copy is returned.
            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = bmp;
        }
        return bitmap;
    }

    /**
     * Must run before resetShapeIcons or any click handler, as they all use these fields.
     */
    private void bindViews() {
        restoreView = findViewById(R.id.imageview_restore);
        circleView = findViewById(R.id.imageview_circle);
        heartView = findViewById(R.id.imageview_heart);
        bricksView = findViewById(R.id.imageview_bricks);
        ovalView = findViewById(R.id.imageview_oval);
        rectangleView = findViewById(R.id.imageview_rectangle);
        triangleView = findViewById(R.id.imageview_triangle);
    }

    private void saveAndShare() {
        new AsyncTask<String, Void, String>() {
            // Shown non-cancelable before the export starts and dismissed in onPostExecute, so
            // back press cannot close it while the export runs.
            ProgressDialog progressDialog;

            @Override
             protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(PhotoWindowActivity.this);
                progressDialog.setMessage("saving...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected String doInBackground(String... strings) {
                // The purchase flag goes to exportImage, and the returned path is handed to
                // SharingActivity as the imageUrl extra; null means the GIF was not saved.
                return windowView.exportImage(
                        PurchasePrefs.isPurchased(PhotoWindowActivity.this));
            }

            @Override
            protected void onPostExecute(String imageUrl) {
                super.onPostExecute(imageUrl);
                progressDialog.dismiss();
                // A null path keeps the editor open with a not-saved message instead of starting
                // the sharing screen.
                if (imageUrl == null) {
                    Toast.makeText(PhotoWindowActivity.this, R.string.gif_not_saved, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(PhotoWindowActivity.this,
                        SharingActivity.class);
                intent.putExtra("imageUrl", imageUrl);
                startActivity(intent);
                Toast.makeText(PhotoWindowActivity.this, R.string.gif_saved, Toast.LENGTH_SHORT).show();
                Log.e("photowindow", "saved");
            }
        }.execute();

    }

    /**
     * Puts every shape button back to its plain icon; each click handler calls this first and then
     * marks its own button, so only one shows as selected.
     */
    private void resetShapeIcons() {
        restoreView.setImageResource(R.drawable.reset_shape);
        circleView.setImageResource(R.drawable.ic_circle);
        heartView.setImageResource(R.drawable.ic_heart);
        bricksView.setImageResource(R.drawable.ic_bricks);
        ovalView.setImageResource(R.drawable.ic_oval);
        rectangleView.setImageResource(R.drawable.ic_rectangle);
        triangleView.setImageResource(R.drawable.ic_triangle);
    }

    @Override
    public void onBackPressed() {
        if (AdInterstitialHelper.isAdReady(getApplication())) {
            AdInterstitialHelper.showAd();
        }
        super.onBackPressed();
    }

    /**
     * Each shape handler keeps the same order: pass its effect code to the view, reset all icons,
     * then set its own selected icon; swapping the last two steps would leave no icon selected.
     */
    public void onClickBricks(View view) {
        windowView.setEffect(3);
        resetShapeIcons();
        bricksView.setImageResource(R.drawable.ic_bricks_selected);
    }

    public void onClickCircle(View view) {
        windowView.setEffect(2);
        resetShapeIcons();
        circleView.setImageResource(R.drawable.ic_circle_selected);
    }

    public void onClickHeart(View view) {
        windowView.setEffect(1);
        resetShapeIcons();
        heartView.setImageResource(R.drawable.ic_heart_selected);
    }

    public void onClickOval(View view) {
        windowView.setEffect(4);
        resetShapeIcons();
        ovalView.setImageResource(R.drawable.ic_oval_selected);
    }

    public void onClickRectangle(View view) {
        windowView.setEffect(6);
        resetShapeIcons();
        rectangleView.setImageResource(R.drawable.ic_rectangle_selected);
    }

    public void onClickRestore(View view) {
        windowView.refreshPolygons();
        resetShapeIcons();
        // Restore has no selected icon, so after the reset it keeps the plain one.
        restoreView.setImageResource(R.drawable.reset_shape);
    }

    public void onClickTriangle(View view) {
        windowView.setEffect(5);
        resetShapeIcons();
        triangleView.setImageResource(R.drawable.ic_triangle_selected);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_window);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The incoming extra key is imgUrl, while the path sent on to SharingActivity uses
        // imageUrl.
        imageUrl = getIntent().getStringExtra("imgUrl");

        windowView = findViewById(R.id.windowview);
        // The view is drawn in a software layer on API levels above Honeycomb.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            windowView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        bindViews();

        windowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the bitmap is loaded only once, on the first layout pass,
                // although later layouts would fire the listener again.
                windowView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            // On a missing file the stack trace is printed. With no bitmap to show, as for a file
            // that does not decode, the editor closes.
            Bitmap b = null;
            try {
                b = loadScaledBitmap(imageUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
                if (b == null) {
                    finish();
                    return;
                }
                windowView.setSourceBitmap(b);
                windowView.invalidate();


            }
        });


        // The interstitial is shown only when one is already loaded, here and on back press;
        // otherwise nothing is shown.
        if (AdInterstitialHelper.isAdReady(getApplication())) {
            AdInterstitialHelper.showAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_photo_window, menu);

        menu.findItem(R.id.action_animate)
                .setActionView(R.layout.layout_switch);

        SwitchCompat animateSwitch =
                menu.findItem(R.id.action_animate)
                        .getActionView()
                        .findViewById(R.id.switchbutton);

        // The switch starts on and toggleAnimating is called once directly; the listener is
        // attached afterwards, so this setChecked does not trigger it.
        animateSwitch.setChecked(true);
        windowView.toggleAnimating();


        animateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    windowView.toggleAnimating();
                else
                    windowView.setAnimating(false);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_save) {
            saveAndShare();
        } else if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
        }
        // The superclass call runs for every item, including the save and home items already
        // handled above.
        return super.onOptionsItemSelected(item);
    }
}
