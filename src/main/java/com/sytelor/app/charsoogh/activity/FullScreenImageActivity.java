/*
 * Loads the image named by the "p2" extra into a zoomable PhotoView with Glide; tapping the photo
 * or the close icon finishes the screen.
 */
package com.sytelor.app.charsoogh.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.sytelor.app.charsoogh.R;

public class FullScreenImageActivity extends AppCompatActivity {
    private PhotoView photoView;
    ImageView iv_close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);

        photoView = findViewById(R.id.photoView);
        iv_close = findViewById(R.id.iv_close);
        String imageUrl = getIntent().getStringExtra("p2");

        Glide.with(this)
                .load(imageUrl)
                .into(photoView);

        // A single tap on the photo closes the screen, while PhotoView still handles pinch zoom.
        photoView.setOnClickListener(v -> finish());

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
