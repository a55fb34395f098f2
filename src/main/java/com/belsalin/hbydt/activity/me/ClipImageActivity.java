/*
 * Lets the user crop an image and upload it as the account avatar. The image comes from the file
 * path passed under the "path" extra, loaded with Glide. When that path is empty, it comes from a
 * bitmap held by the ImagesSave singleton. On confirm, the clipped bitmap is PNG-encoded and
 * uploaded through the account's Communication, and the returned URL is saved with
 * setUserAvatarUrl. On success the app opens UserInfoActivity, clears the ImagesSave state and
 * finishes this screen.
 */
package com.belsalin.hbydt.activity.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.Communication;
import com.belsalin.hbydt.util.ImagesSave;
import com.belsalin.hbydt.widget.ClipImageLayout;
import com.belsalin.hbydt.widget.PromptDialog;

import java.io.ByteArrayOutputStream;

public class ClipImageActivity extends BaseActivity
{
	String              TAG = ClipImageActivity.class.getSimpleName();
	ClipImageLayout     mClipImageLayout;
	PromptDialog        mPromptDlg;
	public static int   IMAGESIZE = 148 ;
    /**
     * Callers must put a string under this key, because onCreate calls isEmpty on the value
     * directly.
     */
    public static       String PATH = "path" ;
    String              mPath = "" ;
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clip_image);

        mPath = getIntent( ).getStringExtra( ClipImageActivity.PATH );

		mClipImageLayout = (ClipImageLayout) findViewById(R.id.clip_layout);
        // An empty path means the bitmap is taken from ImagesSave instead. setImagePath still
        // receives the path in both branches, so it gets an empty string in the second.
        if( !mPath.isEmpty() )
        {
            // Glide loads asynchronously, so the setImagePath call below runs before
            // onResourceReady sets the bitmap.
            Glide.with( this )
                    .asBitmap( )
                    .load( mPath )
                    .into( new SimpleTarget<Bitmap>( ) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            mClipImageLayout.getZoomImageView( ).setImageBitmap( resource );
                        }
                    } );
            mClipImageLayout.getZoomImageView().setImagePath( mPath );
        } else {
            mClipImageLayout.getZoomImageView( ).setImageBitmap( ImagesSave.getInstance( ).getBitmap( ) );
            mClipImageLayout.getZoomImageView().setImagePath( mPath );
        }

        final View menuLayout = findViewById( R.id.menu_layout );
        menuLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                WindowManager wm = getWindowManager();
                final int width =  wm.getDefaultDisplay().getWidth();
                final int height = wm.getDefaultDisplay().getHeight( );

                // The menu height is half of whatever the screen height exceeds its width. For
                // example, 1920 high and 1080 wide gives 420 px. It is applied only when positive
                // and different from the current height, so setting the params does not trigger
                // endless layout passes.
                int viewHeight = (height-width)/2 ;
                ViewGroup.LayoutParams lp = menuLayout.getLayoutParams();
                if(null != lp && 0 < viewHeight && viewHeight != lp.height)
                {
                    lp.height = viewHeight ;
                    menuLayout.setLayoutParams(lp);
                }
            }
        });

        findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
	            // The held bitmap is released after the back navigation starts.
	            ImagesSave.getInstance().clearBitmap();
            }
        });

        findViewById( R.id.selected ).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                savePicture();

            }
        });
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );
    }

    private void savePicture()
    {
        Bitmap bitmap = mClipImageLayout.clip();

        mPromptDlg = PromptDialog.show( this, getString(R.string.set_portrait), false );
        mPromptDlg.show( );
        // PNG is lossless, so Bitmap.compress ignores the quality value of 100 for this format.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //默认压缩率100
        bitmap.compress( Bitmap.CompressFormat.PNG, 100, baos );

        // An error of 0 means success. urlPath may hold several comma-separated parts, and only
        // the first is used: "a,b" gives "a".
        mAccount.getCommunication( ).uploadFile( baos.toByteArray( ), "png", new Communication.UploadFileCallBack( ) {
            @Override
            public void OnUploadFile(int error, final String urlPath, Object tag)
            {
                if( error == 0 )//上传个人图像成功
                {
                    final String urlSubsection[] = urlPath.split(",");
                    // The old URL is kept so it can be restored if setUserAvatarUrl fails, because
                    // the new URL is set on the account before the server confirms it.
                    final String previousAvatarUrl = mAccount.getCurrentAccount().avatarUrl;
                    mAccount.getCurrentAccount().avatarUrl=urlSubsection[0];
                    mAccount.getCommunication().setUserAvatarUrl(urlSubsection[0], new FinishCallback()
                    {
                        @Override
                        public void onFinish(int error, Object tag)
                        {
                            // The progress dialog is closed for both outcomes of setUserAvatarUrl.
                            // On failure the user stays on this screen with no message.
                            mPromptDlg.dismiss();
                            Log.i( TAG, "mPromptDlg.dismiss();" );

                            if (error == 0)
                            {
                                Log.i(TAG, "error ==YdtSdkError.ERR_SUCCESS");
                                mAccount.getCurrentAccount().avatarUrl = urlSubsection[0];
                                Intent intent = new Intent(ClipImageActivity.this, UserInfoActivity.class);
                                startActivity(intent);
                                overridePendingTransition( R.anim.fade_in, R.anim.slide_out_bottom );
                                ImagesSave.getInstance().clearActivity();
                                ImagesSave.getInstance().clearLocalMedia();
                                ImagesSave.getInstance().clearBitmap();
                                finish();
                            }
                            else
                            {
                                mAccount.getCurrentAccount().avatarUrl = previousAvatarUrl;
                            }
                        }
                    }, null);
                }
                else
                {
                    mPromptDlg.dismiss( );
                    Toast.makeText( getApplication( ), getString(R.string.net_connect_fail), Toast.LENGTH_SHORT ).show( );
                }
            }
        }, null );
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs the zoom view's onGlobalLayout1 each time the activity resumes, after onCreate has
        // supplied the image.
        mClipImageLayout.getZoomImageView().onGlobalLayout1( );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
