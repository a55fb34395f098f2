/*
 * Shows a QR code for either the current user or a circle named by a "circleId" extra, next to a
 * name line, a nickname line and a portrait, and lets the user save or share a picture of that
 * card. onCreate runs initData before initView because initView reads the payload and labels that
 * initData fills in. The QR bitmap is built by QRStyle.getStyleCode on a worker thread and posted
 * back to qrImage. The chosen style index is kept in the account config, so later visits reuse it
 * until changeQRStyle picks a new one. Saving and sharing both draw mParentLayout into an
 * ARGB_8888 bitmap.
 */
package com.belsalin.hbydt.activity.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.communication.Circle;
import com.belsalin.hbydt.util.QRStyle;
import com.belsalin.hbydt.widget.SharePopMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class MyQRActivity extends BaseActivity {
    private TextView mNameText, mNickNameText;
    private ImageView qrImage, mPortrat,mDownload;
    private LinearLayout mParentLayout;
    private PopupWindow mPopupWindow;
    private String TAG = MyQRActivity.class.getName();
    private AccountInfo mAccountInfo;
    public static int NONESTYLE = 0;
    /**
     * mCurrentStyle indexes this array, and the entry is passed to QRStyle.getStyleCode as the
     * style; index 0 holds NONESTYLE (0) rather than a drawable id, and indices 1 to 5 hold
     * drawables.
     */
    private int[] mQRstyle = new int[]{NONESTYLE, R.drawable.img_fish, R.drawable.img_fruit, R.drawable.img_window, R.drawable.img_icecream, R.drawable.img_hat};
    private int mCurrentStyle = MyQRActivity.NONESTYLE;
    LinearLayout mQr_share;
    String mTitleStr;
    /**
     * mQrStr is the text encoded in the QR code, mName fills the nickname line and userName fills
     * the name line.
     */
    String mQrStr, mName,userName, mCircleId,mHeadImg;
    String QR_CLASS= "qrClass";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myqr);
        // Must follow initData, which sets mQrStr, mName, userName and mCircleId for the views
        // built here.
        initData();
        initView();
    }

    private void initData() {

        mAccountInfo = mAccount.getCurrentAccount();
        mCircleId = getIntent().getStringExtra("circleId");
        // A null or empty extra falls back to the user's own code, so only a non-empty id selects
        // circle mode.
        if (mCircleId != null && !mCircleId.isEmpty()) {//如果传过来circleId则为圈子二维码
            // For a circle id of "42" this gives "qrClass=userGroup;groupId=42;".
            mQrStr = QR_CLASS+"=userGroup;groupId=" + mCircleId+";";
            Circle circle = mCommunication.getCircleById(mCircleId);
            mName = circle.getCircleParam().mCircleName;
            // Left empty, so the name line shows nothing for a circle.
            userName="";//圈子没有用户名
        } else {
            // For an account id of "7" this gives "qrClass=user;userId=7;".
            mQrStr = QR_CLASS+"=user;userId=" + mAccountInfo.accountId+";";
            mName = mAccountInfo.nickname;
            userName = mAccount.getCurrentAccount().accountName;
        }


    }

    private void initView() {
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mParentLayout = findViewById(R.id.parentLayout);
        qrImage = (ImageView) findViewById(R.id.QRImage);

        // A negative stored value means no style has been saved yet.
        mCurrentStyle = mAccount.getConfig().getQrStyle();
        if (mCurrentStyle < 0) {
            Random random = new Random();
            // nextInt(length - 1) is nextInt(5), which gives an index from 0 to 4; it is saved at
            // once so the next visit shows the same style.
            mCurrentStyle = random.nextInt(mQRstyle.length - 1);
            mAccount.getConfig().setQrStyle(mCurrentStyle);
        }

        // The QR bitmap is rendered off the UI thread, so the result must be handed back with post
        // before it is set on the view.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bp = QRStyle.getStyleCode(MyQRActivity.this, mQrStr, mQRstyle[mCurrentStyle]);
                qrImage.post(new Runnable() {
                    @Override
                    public void run() {
                        qrImage.setImageBitmap(bp);
                    }
                });
            }
        }).start();

        mDownload = (ImageView) findViewById(R.id.download);
        mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the card as a PNG; the returned bitmap is not used here.
                getBitmapByView(mParentLayout);
            }
        });

        mPortrat = (ImageView) findViewById(R.id.portrait);
        mNameText = (TextView) findViewById(R.id.name);
        mNickNameText = (TextView) findViewById(R.id.nickname);
        mNameText.setText(userName);
        mNickNameText.setText(mName);

        // Uses the same circle test as initData: circles get a fixed group icon and their own
        // title, while users get their avatar, circle-cropped, with default_image shown if loading
        // fails.
        if (mCircleId != null && !mCircleId.isEmpty()) {
            mPortrat.setImageResource(R.drawable.label_grouplist);
            ((TextView)findViewById(R.id.device_title)).setText(getString(R.string.friend_group_qr_code));
        } else {
            Glide.with(this).load(mAccount.getCurrentAccount().avatarUrl)
                .error(Glide.with(this).load(R.drawable.default_image))
                .apply(RequestOptions.circleCropTransform()).into(mPortrat);
        }


        mQr_share = (LinearLayout) findViewById(R.id.qr_share);
        mQr_share.setOnClickListener(new View.OnClickListener() {//二维码分享
            @Override
            public void onClick(View v) {
                // Captures the card as it is drawn at the moment of the tap; Bitmap.createBitmap
                // throws if the layout's width or height is still 0.
                Bitmap bitmap = Bitmap.createBitmap(mParentLayout.getWidth(), mParentLayout.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                mParentLayout.draw(canvas);

                SharePopMenu sharePopMenu = new SharePopMenu(MyQRActivity.this, bitmap,"");
                sharePopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setBackgroundAlpha(1.0f);
                    }
                });
                // The popup is anchored to the bottom of the window, and its dismiss listener
                // restores full opacity.
                sharePopMenu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                // Dims the activity window while the share menu is open.
                setBackgroundAlpha(0.4f);
            }
        });

        findViewById(R.id.title_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new bottom popup is built on every tap, so its listeners are bound to that
                // instance.
                mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                View view = View.inflate(MyQRActivity.this, R.layout.qr_bottom_board, null);
                mPopupWindow.setContentView(view);
                mPopupWindow.setAnimationStyle(R.style.bottom_menu_anim_style);
                mPopupWindow.setFocusable(true);
                mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                mPopupWindow.setTouchable(true);
                mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                // The dimming to 0.8 happens 200 ms after the popup is shown.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBackgroundAlpha(0.8f);
                    }
                }, 200);
                view.findViewById(R.id.change_qr_style).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing first fires the dismiss listener, which restores opacity
                        // before the new style is rendered.
                        mPopupWindow.dismiss();
                        changeQRStyle();
                    }
                });

                view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopupWindow.dismiss();
                        getBitmapByView(mParentLayout);

                    }
                });
                view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopupWindow.dismiss();
                    }
                });
                // Every way of closing this popup, whether by a button or otherwise, brings the
                // window back to full opacity.
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setBackgroundAlpha(1.0f);
                    }
                });

            }
        });
    }

    /**
     * Sets the alpha of the whole activity window: 1.0 is opaque, 0.8 is used under the menu and
     * 0.4 under the share menu.
     */
    @Override
    public void setBackgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slide animation for leaving the screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Picks a random style different from the current one, saves it and re-renders the QR code on
     * a worker thread.
     */
    private void changeQRStyle() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int lastStyle = mCurrentStyle;
                Random random = new Random();
                // The loop keeps drawing until the index changes; for example, with a last style
                // of 2, draws of 2, 2 and 4 end on 4. With six entries each draw differs with
                // chance 5/6.
                while (mCurrentStyle == lastStyle) {
                    mCurrentStyle = random.nextInt(mQRstyle.length);
                }
                // Persisted before rendering, so the new choice is kept even if the activity
                // closes before the image arrives.
                mAccount.getConfig().setQrStyle(mCurrentStyle);
                final Bitmap bp = QRStyle.getStyleCode(MyQRActivity.this, mQrStr, mQRstyle[mCurrentStyle]);

                qrImage.post(new Runnable() {
                    @Override
                    public void run() {
                        qrImage.setImageBitmap(bp);
                    }
                });
            }
        }).start();
    }

    private Bitmap getHeadBitmap(int size) {
        return null;
    }

    private void createQRCodeBitmapWithPortrait(Bitmap qr, Bitmap portrait) {
        // 获取头像图片的宽高
        int portrait_W = portrait.getWidth();
        int portrait_H = portrait.getHeight();
        // 在二维码上添加logo
        int left = (qr.getWidth() - portrait_W) / 2;
        int top = (qr.getHeight() - portrait_H) / 2;
        int right = left + portrait_W;
        int bottom = top + portrait_H;

        Rect rect1 = new Rect(left, top, right, bottom);
        Canvas canvas = new Canvas(qr);
        Rect rect2 = new Rect(0, 0, portrait_W, portrait_H);
        canvas.drawBitmap(portrait, rect2, rect1, null);
    }

    //view 转换成 bitmap
    public Bitmap getBitmapByView(View view) {
        // Draws the given view into a bitmap, writes it as a PNG to the account's picture
        // directory, and returns the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        FileOutputStream outStream = null;
        File qrFile = null;
        try {
            // The file is named after the circle id, or after the account id when mCircleId is
            // null, so saving again overwrites the earlier picture.
            String saveFileName = (mCircleId==null?mAccountInfo.accountId:mCircleId)+".png";
            qrFile = new File(mAccount.getPictureDir(), saveFileName);
            // If the file cannot be opened, the stack trace is printed and nothing is written, but
            // the bitmap is still returned.
            outStream = new FileOutputStream(qrFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(outStream != null) {
            try {
                // PNG is lossless, so the quality value 90 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                outStream.flush();
                outStream.close();
                // The toast is shown only after compress, flush and close have all completed
                // without an IOException.
                Toast.makeText(this, getResources().getString(R.string.qr_picture_save_success), Toast.LENGTH_SHORT).show();
                // Asks the media scanner to index the new file so it shows up in gallery apps.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(qrFile)));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returned whether or not the save succeeded.
        return bitmap;
    }
}
