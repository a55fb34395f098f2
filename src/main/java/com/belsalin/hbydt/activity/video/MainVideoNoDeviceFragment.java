/*
 * Fills a NoContentView with the no-device text and image and makes its action button open
 * AddDeviceActivity with a slide-from-right transition; becoming visible sets the parent's title.
 */
package com.belsalin.hbydt.activity.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseFragment;
import com.belsalin.hbydt.activity.device.AddDeviceActivity;
import com.belsalin.hbydt.widget.NoContentView;

/**
 * Shown in the video tab while the user has no device; its action adds one.
 */
public class MainVideoNoDeviceFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_no_device, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NoContentView noDevice = (NoContentView) view.findViewById(R.id.no_device);
        // Text, image and click handler are set directly on the NoContentView's own child views.
        noDevice.mNoContentDescription.setText(R.string.device_no_device_add);
        noDevice.mNoContentImage.setImageResource(R.drawable.no_device);
        noDevice.mNoContentAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AddDeviceActivity.class));
                // overridePendingTransition has to follow startActivity to apply to that launch.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    /**
     * Sets the same title text as MainVideoCompactViewFragment; without a parent fragment nothing
     * is set.
     */
    @Override
    public void onUserVisibleHint() {
        super.onUserVisibleHint();
        MainVideoFragment parent = (MainVideoFragment) getParentFragment();
        if (parent != null) {
            parent.setTitleText(getString(R.string.video_ydt), null);
        }
    }
}
