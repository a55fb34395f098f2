/*
 * Only runs BaseActivity's onCreate; it sets no layout, so it shows no content of its own.
 */
package com.belsalin.hbydt.activity.me;

import android.os.Bundle;

import com.belsalin.hbydt.activity.BaseActivity;

public class Select_headActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
