/*
 * A pager item that shows either a still alarm picture or a video placeholder, chosen by whether a
 * picture URL is present. In video mode it shows a loading bar or a thumbnail, depending on
 * whether the download is still running.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.belsalin.hbydt.R;

public class AlarmPicturesView extends LinearLayout {

    public String picUrl;
    public ImageView mAlarmImage;
    public VideoView mVideoView;

    public ImageView mVideoImg;
    public VideoProgressBar mProgressBar;
    public TextView mDownLoadFail;

    public AlarmPicturesView(Context context) {
        super(context);
        initView(context);
    }


    private void initView(Context context) {
        // 加载子视图
        View layout = LayoutInflater.from(context).inflate(R.layout.item_pager_image, this);
        mAlarmImage = (ImageView) layout.findViewById(R.id.image);
        mVideoView = (VideoView) layout.findViewById(R.id.video_surface);
        mVideoImg = (ImageView) layout.findViewById(R.id.video_img);
        mProgressBar = (VideoProgressBar) layout.findViewById(R.id.loading);
        mDownLoadFail = (TextView) layout.findViewById(R.id.download_fail);
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    /**
     * The url argument is only tested, not stored; setPicUrl is what sets the field. An empty
     * string counts like null and selects video mode, where mDownLoadFail keeps whatever
     * visibility it already had.
     */
    public void showViewByUrl(String picUrl, boolean isDownLoading) {

        if (picUrl != null && !picUrl.isEmpty()) {
            mAlarmImage.setVisibility(VISIBLE);
            mVideoImg.setVisibility(GONE);
            mVideoView.setVisibility(GONE);
            mProgressBar.setVisibility(GONE);
            mDownLoadFail.setVisibility(GONE);
        } else {
            mAlarmImage.setVisibility(GONE);
            mVideoView.setVisibility(VISIBLE);
            showViewByDownLoading(isDownLoading);
        }
    }

    public void showViewByDownLoading(boolean isDownLoading) {
        if (isDownLoading) {
            mProgressBar.setVisibility(VISIBLE);
            mVideoImg.setVisibility(GONE);
        }else{
            mProgressBar.setVisibility(GONE);
            mVideoImg.setVisibility(VISIBLE);
        }
    }


}
