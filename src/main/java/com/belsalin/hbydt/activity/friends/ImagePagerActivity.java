package com.belsalin.hbydt.activity.friends;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;

/**
 * Shows one chat picture, given by the "img_path" extra, full screen. A tap closes it.
 */
public class ImagePagerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        ImageView image = (ImageView) findViewById(R.id.image_view);
        // Pairs with the shared element name the chat screen starts this screen with.
        ViewCompat.setTransitionName(image, "TRANSITION_IMAGE");
        Glide.with(this).load(getIntent().getStringExtra(FriendIntent.IMG_PATH)).into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
    }
}
