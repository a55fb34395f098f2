/*
 * Shows decoded video in a TextureView that owns an OpenGL context handle. It always keeps its own
 * inner listener on the underlying TextureView and stores any caller-supplied listener separately.
 * The inner listener creates the context when the SurfaceTexture appears, resizes it on size
 * changes, and destroys it on teardown, then forwards each event to the caller's listener.
 * mLockOpenGL guards the handle, so setViewport never uses a context that is being created or
 * destroyed. The player is held only weakly, so the view does not keep it alive.
 */
package com.belsalin.playsdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 视频播放显示控件
 */
public class PlaySurfaceView extends TextureView {

    /**
     * Zero means no context exists. Native calls on the handle are skipped while it is zero.
     */
    private long mOpenGLHandler = 0;						// OpenGL上下文句柄
    private final Lock mLockOpenGL = new ReentrantLock();	// 修改OpenGL上下文的锁
    private WeakReference<PlaySDK> mRefPlayer = new WeakReference<PlaySDK>(null);

    private TextureView.SurfaceTextureListener mSurfaceListener = null;

    public PlaySurfaceView(Context context) {
        super(context);
        initView(context);
    }

    public PlaySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PlaySurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // This calls super directly, because this class's own override only stores the listener
        // and would never attach it to the TextureView.
        super.setSurfaceTextureListener(new InnerSurfaceTextureListener());
    }

    /** 设置显示窗口 */
    protected void setViewport(long playHandler){
        mLockOpenGL.lock();
        try{
            if(0 != mOpenGLHandler){
                PlaySDK.naSetViewport(mOpenGLHandler, playHandler);	// 调用底层方法
            }
        }finally {
            mLockOpenGL.unlock();
        }
    }

    protected void setPlayer(PlaySDK player){
        mRefPlayer = new WeakReference<PlaySDK>(player);
    }

    /** 获取播放控制器 */
    public PlaySDK getPlayer(){
        return mRefPlayer.get();
    }

    /** 设置SurfaceTextureListener监听器 */
    @Override
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        // The listener is not given to TextureView; the inner listener forwards events to it
        // instead.
        mSurfaceListener = listener;
    }

    /** 获取SurfaceTextureListener监听器 */
    @Override
    public TextureView.SurfaceTextureListener getSurfaceTextureListener() {
        return mSurfaceListener;
    }


    /** 视频显示窗口回调接口实现类 */
    private class InnerSurfaceTextureListener implements TextureView.SurfaceTextureListener{
        private Surface mVideoSurface = null;	// 视频Surface

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            mVideoSurface = new Surface(surface);
            mLockOpenGL.lock();
            try{
                // 创建OpenGL上下文
                mOpenGLHandler = PlaySDK.naCreateOpenGLContext(20, mVideoSurface);	// 调用底层方法
                // A zero handle means creation failed, so no size is set, and later setViewport
                // calls do nothing until the next available event.
                if(0 != mOpenGLHandler){
                    // 设置窗口大小
                    PlaySDK.naChangeSurfaceSize(mOpenGLHandler, width, height);	// 调用底层方法
                }
            }finally {
                mLockOpenGL.unlock();
            }

            // The view re-registers with its player only when that player still points at this
            // view; a player that has moved to another view is left alone.
            final PlaySDK player = mRefPlayer.get();
            if(null != player && player.getPlaySurfaceView() == PlaySurfaceView.this)
                player.setPlaySurfaceView(PlaySurfaceView.this);

            // 转发给外部设置的监听器
            TextureView.SurfaceTextureListener  listener = mSurfaceListener;
            if(null != listener)
                listener.onSurfaceTextureAvailable(surface,width,height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The context is destroyed before the Surface it was created on is released. The
            // handle is zeroed under the lock, so later setViewport calls skip the native call.
            mLockOpenGL.lock();
            try{
                if(0 != mOpenGLHandler){
                    // 销毁OpenGL上下文
                    PlaySDK.naDestroyOpenGLContext(mOpenGLHandler);	// 调用底层方法
                    mOpenGLHandler = 0;
                }
            }finally {
                mLockOpenGL.unlock();
            }

            if(null != mVideoSurface){
                mVideoSurface.release();
                mVideoSurface = null;
            }

            TextureView.SurfaceTextureListener listener = mSurfaceListener;
            // With no outside listener, this returns true, which tells TextureView it may release
            // the SurfaceTexture itself.
            return (null == listener)?true: listener.onSurfaceTextureDestroyed(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            mLockOpenGL.lock();
            try{
                // Size changes that arrive after a failed creation or after teardown are ignored
                // for the context but still forwarded.
                if(0 != mOpenGLHandler){
                    // 设置窗口大小
                    PlaySDK.naChangeSurfaceSize(mOpenGLHandler, width, height);	// 调用底层方法
                }
            }finally {
                mLockOpenGL.unlock();
            }

            TextureView.SurfaceTextureListener  listener = mSurfaceListener;
            if(null != listener)
                listener.onSurfaceTextureSizeChanged(surface,width,height);
        }
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            TextureView.SurfaceTextureListener  listener = mSurfaceListener;
            if(null != listener)
                listener.onSurfaceTextureUpdated(surface);
        }
    }
}
