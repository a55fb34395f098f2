/*
 * Wires three rows to three screens. Search uses a scene transition that carries the tapped row
 * over as a shared element. Scan and "my QR" go through open() with a slide from the right. Back
 * plays the reverse slide.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.activity.me.MyQRActivity;

/**
 * Ways to add a friend: search by account name, scan a QR code, or show one's own QR code.
 */
public class AddFriendActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        ((TextView) findViewById(R.id.title_center)).setText(R.string.screens_add_friend);
        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.search_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped row becomes the shared element. The name given here has to match the
                // transition name of the search screen's view for the row to animate across.
                ActivityOptionsCompat ao = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        AddFriendActivity.this, v, SearchNewFriends.SHARED_ELEMENT_NAME);
                ActivityCompat.startActivity(AddFriendActivity.this,
                        new Intent(AddFriendActivity.this, SearchNewFriends.class), ao.toBundle());
            }
        });
        findViewById(R.id.scan_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(ScanQrActivity.class);
            }
        });
        findViewById(R.id.my_qr_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(MyQRActivity.class);
            }
        });
    }

    /**
     * Starts the given screen with a slide from the right. onBackPressed uses the mirror of these
     * animations.
     */
    void open(Class<?> cls) {
        startActivity(new Intent(this, cls));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        // The animation is set after super finishes the screen, so it replaces the default exit
        // animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
