/*
 * Preview of pictures to share. The first file is loaded with Glide into the image view, and a
 * text shows how many files are held. Both setters replace the whole list and then refresh the
 * image and the count.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsalin.hbydt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Share picture.
 */
public class SharePictureView extends RelativeLayout {
    ImageView mSharingPicture;
    TextView mPictureCount;

    final List<File> mPictureFiles = new ArrayList<File>();

    public SharePictureView(Context context) {
        super(context);
        initView(context);
    }

    public SharePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SharePictureView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    protected void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.widget_share_picture, this);
        mSharingPicture = (ImageView) view
                .findViewById(R.id.sharing_picture);
        mPictureCount = (TextView) view.findViewById(R.id.picture_count);
    }

    public void setSharePictures(List<File> pictureFiles) {
        // Replaces rather than appends. A null list leaves the picture list empty.
        mPictureFiles.clear();
        if (null != pictureFiles) {
            mPictureFiles.addAll(pictureFiles);
        }
        initPicture();
    }

    public void setSharePicture(File pictureFile) {
        mPictureFiles.clear();
        if (null != pictureFile) {
            mPictureFiles.add(pictureFile);
        }
        initPicture();
    }

    public List<File> getSharePictures() {
        // Returns the internal list itself. Changes made through it alter the held files without
        // refreshing the image or the count.
        return mPictureFiles;
    }

    protected void initPicture() {
        // An empty list clears the image.
        if (mPictureFiles.isEmpty()) {
            mSharingPicture.setImageDrawable(null);
        } else {
            File pictureFile = mPictureFiles.get(0);
            // Glide loads and decodes the file asynchronously, so the image appears after this
            // returns.
            Glide.with(this).load(pictureFile).into(mSharingPicture);
        }
        // Locale.US keeps the digits ASCII whatever the device locale; three files show as "3".
        mPictureCount.setText(String.format(Locale.US, "%d", mPictureFiles.size()));
    }
}
