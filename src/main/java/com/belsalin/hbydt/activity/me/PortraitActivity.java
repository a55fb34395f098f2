/*
 * Lets the user pick a preset avatar from three groups of drawable resources and set it as the
 * account avatar. BrowserAdapter builds one list row per group, and each row is a
 * PortraitImageView showing that group's images. Tapping an image stores its resource id in
 * mPortraitID and reveals the title-right button. That button decodes the resource, encodes it as
 * PNG and uploads the bytes, then sends the first comma-separated part of the returned URL as the
 * avatar URL. On success the activity closes, and every back press reports RESULT_OK.
 */
package com.belsalin.hbydt.activity.me;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.Communication;
import com.belsalin.hbydt.widget.PortraitImageView;
import com.belsalin.hbydt.widget.PromptDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortraitActivity extends BaseActivity {

    private ListView mListView;
    private TextView mTitleLeft, mTitleRight;
    PromptDialog mPromptDlg;
    String TAG = PortraitActivity.class.getSimpleName();
    /**
     * -1 means no image has been picked yet; otherwise it holds the drawable resource id of the
     * tapped image.
     */
    public int mPortraitID = -1;
    private String PORTRAITID = "portrait_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portrait);
        mListView = findViewById(R.id.portrait_list_view);
        mTitleLeft = findViewById(R.id.title_left);
        mTitleRight = findViewById(R.id.title_right);

        LinearLayout bottomView = new LinearLayout(this);
        // A footer 30 pixels tall that leaves a blank gap after the last group.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 30);
        bottomView.setLayoutParams(params);
        mListView.addFooterView(bottomView);

        mTitleLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing until an image has been tapped.
                if (mPortraitID != -1) {
                    mPromptDlg = PromptDialog.show(PortraitActivity.this, getString(R.string.set_portrait), false);
                    mPromptDlg.show();
                    final Bitmap bp = BitmapFactory.decodeResource(getResources(), mPortraitID);

                    //Bitmap上传
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Quality 100 is ignored for PNG, which is lossless; the full-size decoded
                    // drawable is what gets uploaded.
                    bp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    mAccount.getCommunication().uploadFile(baos.toByteArray(), "png", new Communication.UploadFileCallBack() {
                        @Override
                        public void OnUploadFile(int error, final String urlPath, Object tag) {
                            if (error == 0) {
                                // Only the first comma-separated part is kept; for example,
                                // "a.png,b.png" gives "a.png".
                                final String[] urlSubsection = urlPath.split(",");
                                // The local avatar URL is set before the server confirms it, and
                                // set again on success.
                                mAccount.getCurrentAccount().avatarUrl = urlSubsection[0];
                                mAccount.getCommunication().setUserAvatarUrl(urlSubsection[0], new FinishCallback() {
                                    @Override
                                    public void onFinish(int error, Object tag) {
                                        // The dialog closes whatever the result, but only success
                                        // leaves the screen, and a failed update shows no message.
                                        mPromptDlg.dismiss();
                                        Log.i(TAG, "mPromptDlg.dismiss();");
                                        if (error == 0) {
                                            Log.i(TAG, "error ==YdtSdkError.ERR_SUCCESS");
                                            mAccount.getCurrentAccount().avatarUrl = urlSubsection[0];
                                            onBackPressed();
                                         }
                                    }
                                }, null);
                            } else {
                                // An upload error closes the dialog and shows a network-failure
                                // toast; the selection stays, so the user can tap again.
                                mPromptDlg.dismiss();
                                Toast.makeText(getApplication(), getString(R.string.net_connect_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, null);
                }
            }
        });

        mListView.setAdapter(new BrowserAdapter(getApplicationContext()));
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set on every back press, including when no avatar was changed.
        setResult(RESULT_OK);
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in2, R.anim.slide_out_bottom);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    class BrowserAdapter extends BaseAdapter {
        /**
         * mDayList keeps the order in which the groups are shown, and mDayImageMap maps each group
         * title to its resource ids. If two titles were equal, the second list would replace the
         * first and both rows would show it.
         */
        final List<String> mDayList = new ArrayList<>();
        final Map<String, List<Integer>> mDayImageMap = new HashMap<>();

        BrowserAdapter(Context context) {
            initFiles(context);
        }

        /**
         * Loads the three groups in a fixed order: human, personality, then constellation. For
         * each, the typed array is read into ids (0 for an entry that is not a resource) and then
         * recycled before the next is obtained.
         */
        void initFiles(Context context) {
            TypedArray ar = context.getResources().obtainTypedArray(R.array.img_human);
            List<Integer> list_man = new ArrayList<Integer>();
            int i;
            for (i = 0; i < ar.length(); i++)
                list_man.add(ar.getResourceId(i, 0));
            ar.recycle();
            mDayImageMap.put(getString(R.string.img_human), list_man);
            mDayList.add(getString(R.string.img_human));

            ar = context.getResources().obtainTypedArray(R.array.img_personality);
            List<Integer> list_personal = new ArrayList<Integer>();
            for (i = 0; i < ar.length(); i++)
                list_personal.add(ar.getResourceId(i, 0));
            ar.recycle();
            mDayImageMap.put(getString(R.string.img_personality), list_personal);
            mDayList.add(getString(R.string.img_personality));

            ar = context.getResources().obtainTypedArray(R.array.img_constellation);
            List<Integer> list_constellation = new ArrayList<Integer>();
            for (i = 0; i < ar.length(); i++)
                list_constellation.add(ar.getResourceId(i, 0));
            ar.recycle();
            mDayImageMap.put(getString(R.string.img_constellation), list_constellation);
            mDayList.add(getString(R.string.img_constellation));
        }

        @Override
        public int getCount() {
            return mDayList.size();
        }

        /**
         * Returns the List<Integer> of resource ids for the group at that position.
         */
        @Override
        public Object getItem(int position) {
            //返回头像图片列表
            return mDayImageMap.get(mDayList.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so the click listener and images are bound again on every call and
            // not only when the view is created.
            if (convertView == null) {
                convertView = new PortraitImageView(parent.getContext(), PortraitActivity.this);

            }
            ((PortraitImageView) convertView).setOnImageClickListener(new PortraitImageView.OnImageClickListener() {
                @Override
                public void onImageClick(View v, Integer imageFile) {
                    mTitleRight.setVisibility(View.VISIBLE);
                    int i = imageFile;
                    mPortraitID = i;
                    // Re-binds every visible row after a pick so they redraw with the new state.
                    notifyDataSetChanged();
                }
            });

            // The width passed for laying out the images is the list width minus its horizontal
            // padding; it is 0 if the list has not been laid out yet.
            int viewWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            String date = mDayList.get(position);
            List<Integer> fileList = mDayImageMap.get(date);
            ((PortraitImageView) convertView).setImages(date, fileList, viewWidth);
            return convertView;
        }
    }
}
