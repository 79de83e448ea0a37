/*
 * Displays one attachment image full screen with pinch zoom and lets the user save it to shared
 * storage. The image URL is AppState.attachmentImageURL followed by the intent's "url" extra.
 * Picasso loads it into the view, and a PhotoViewAttacher is attached for zooming only after a
 * successful load. The download button loads the same URL again as a Bitmap into a Target, which
 * writes a JPEG into an IxtaFen folder on external storage and asks the media scanner to index it
 * so the gallery lists it.
 */
package com.ixtafen.ixtafen;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixtafen.ixtafen.util.AppState;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

public class AttachmentImageViewActivity extends BaseActivity {

    public ImageView imageView;
    public String url;
    public ImageButton imageClose;
    public ImageButton imageDownload;

    /**
     * Set only in onSuccess, so it stays null when the image fails to load and no zoom is
     * attached.
     */
    public PhotoViewAttacher mAttacher;
    /** Picasso holds a target only weakly, so the download's target is kept here until it answers. */
    public Target downloadTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_attachment_imageview);

        imageView = (ImageView) findViewById(R.id.imageView);
        imageClose = (ImageButton) findViewById(R.id.imageClose);
        imageDownload = (ImageButton) findViewById(R.id.imageDownload);

        url = getIntent().getStringExtra("url");

        // Both callbacks make the view visible, so it is revealed whether or not the load
        // succeeds.
        Picasso.with(this)
                .load(AppState.attachmentImageURL + url)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        imageView.setVisibility(View.VISIBLE);
                        mAttacher = new PhotoViewAttacher(imageView);
                    }

                    @Override
                    public void onError() {
                        imageView.setVisibility(View.VISIBLE);
                    }

                });

        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The assignment inside the into() call is what keeps this Target reachable until
                // it answers; a later tap replaces it with a new one.
                Picasso.with(AttachmentImageViewActivity.this).load(AppState.attachmentImageURL + url).into(downloadTarget = new Target() {

                    @Override
                    public void onPrepareLoad(Drawable arg0) {}

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {

                        try {
                            String state = Environment.getExternalStorageState();
                            if (Environment.MEDIA_MOUNTED.equals(state)) {
                                File root = new File(Environment.getExternalStorageDirectory().toString() + "/IxtaFen");
                                // mkdirs returns false when the folder already exists, so
                                // isDirectory covers that case; the save goes ahead whenever the
                                // folder is present either way.
                                if (root.mkdirs() || root.isDirectory()) {

                                    // Naming by the millisecond clock gives each save a new file
                                    // instead of overwriting an earlier one.
                                    File newFile = new File(root.getAbsoluteFile(), System.currentTimeMillis() + ".jpg");

                                    OutputStream fOut = new FileOutputStream(newFile);

                                    try {
                                        // Quality 100 is the JPEG maximum. The finally block
                                        // closes the stream even if compress or flush throws, and
                                        // the exception then reaches the outer catch and its
                                        // failure toast.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                        fOut.flush();
                                    } finally {
                                        fOut.close();
                                    }
                                    // Scanning the new path lets the media store index the file so
                                    // gallery apps can see it; the null mime types and null
                                    // callback mean no scan result is awaited.
                                    MediaScannerConnection.scanFile(AttachmentImageViewActivity.this, new String[] { newFile.getAbsoluteFile().toString() }, null, null);
                                    Toast.makeText(AttachmentImageViewActivity.this, "Image saved to gallery.", Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                Toast.makeText(AttachmentImageViewActivity.this, "Image download failed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(AttachmentImageViewActivity.this, "Image download failed.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable arg0) {}

                });
            }
        });

    }

}
