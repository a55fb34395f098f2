/*
 * Shows the PAGES strings in a ViewPager, one centered TextView per page, created and removed on
 * demand by an inline PagerAdapter. The start button is hidden until the last page is selected. It
 * then opens LoginYdtActivity and finishes this screen.
 */
package com.belsalin.hbydt.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;

/**
 * Pages shown on the first start of a new version (LoadingActivity has already stored the version
 * code). The start button on the last page goes on to the login screen.
 */
public class IntroductionActivity extends BaseActivity {

    static final int[] PAGES = {R.string.screens_intro_page_1, R.string.screens_intro_page_2, R.string.screens_intro_page_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        final View start = findViewById(R.id.start_btn);
        // The pager opens on page 0, which is not the last page. onPageSelected does not fire for
        // that first page, so the button is hidden here.
        start.setVisibility(View.GONE);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroductionActivity.this, LoginYdtActivity.class));
                // Finishing keeps back on the login screen from returning to these pages.
                finish();
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
            }
        });
        ViewPager pager = (ViewPager) findViewById(R.id.intro_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is its own view, so a plain identity check matches them.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setGravity(Gravity.CENTER);
                page.setTextSize(20);
                // setText takes the string resource id from PAGES.
                page.setText(PAGES[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages the pager drops are removed from the container. instantiateItem builds
                // them again when they come back into range.
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With three pages, only position 2 shows the button. Swiping back to 0 or 1 hides
                // it again.
                start.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
