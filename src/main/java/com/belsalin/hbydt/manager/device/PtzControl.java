/*
 * Turns the public integer pan-tilt-zoom command codes into SDK `PTZAction` values and sends them
 * to the device without blocking the caller. `control` maps the code, then queues `performControl`
 * on the account thread pool and returns. `performControl` reaches the channel through a weak
 * reference and gives up if the channel is gone or the device connection state is not 1. Calls to
 * the SDK for one instance are serialized by a per-instance lock. `onDestroy` does nothing.
 */
package com.belsalin.hbydt.manager.device;

import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.util.Log;
import com.belsalin.netsdk.NetParamDef;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

/**
 * 对应设备的通道对象的云台控制操作。
 */
public class PtzControl implements DeviceCallback {
    
    final static String TAG = PtzControl.class.getSimpleName();
    
    /**
     * `control` compares codes against these values; any value outside 0 to 15 goes to the default
     * branch and sends a stop.
     */
    public static final int PTZ_ALL_STOP         = 0; // 停止
    
    /* 云台控制 */
    public static final int PTZ_TURN_UP          = 1; // 向上
    public static final int PTZ_TURN_DOWN        = 2; // 向下
    public static final int PTZ_TURN_LEFT        = 3; // 向左
    public static final int PTZ_TURN_RIGHT       = 4; // 向右
    public static final int PTZ_TURN_LEFT_UP     = 5; // 左上
    public static final int PTZ_TURN_LEFT_DOWN   = 6; // 左下
    public static final int PTZ_TURN_RIGHT_UP    = 7; // 右上
    public static final int PTZ_TURN_RIGHT_DOWN  = 8; // 右下
    
    /* 镜头控制 */
    public static final int PTZ_FOCUS_NEAR       = 9;  // 焦距近
    public static final int PTZ_FOCUS_FAR        = 10; // 焦距远
    public static final int PTZ_ZOOM_IN          = 11; // 放大
    public static final int PTZ_ZOOM_OUT         = 12; // 缩小
    public static final int PTZ_IRIS_OPEN        = 13; // 光圈增大
    public static final int PTZ_IRIS_CLOSE       = 14; // 光圈减小
    
    public static final int PTZ_PAN_AUTO         = 15; // 云台自动扫描
    
    /**
     * Held around each `controlPTZ` call so that two queued commands for this channel never reach
     * the SDK at the same time from different pool threads.
     */
    final Lock mLockPtz;
    
    /**
     * Weak so that this object does not keep its channel alive; once the channel is collected,
     * queued commands return without doing anything.
     */
    final WeakReference<Channel> mParentChannel;
    
    PtzControl(Channel parent) {
        Assert.assertNotNull(parent);
        
        mLockPtz = new ReentrantLock();
        mParentChannel = new WeakReference<Channel>(parent);
    }
    
    public String toString() {
        return mParentChannel.get().toString() + "云台";
    }
    
    /**
     * 输入控制命令，执行后即返回.
     */
    public void control(int command) {
        // The switch assigns every case, so this starting value only gives the variable a definite
        // value.
        NetParamDef.PTZAction action = NetParamDef.PTZAction.ALL_STOP;
        
        switch (command) {
        case PTZ_TURN_UP:
            action = NetParamDef.PTZAction.TURN_UP;
            break;
            
        case PTZ_TURN_DOWN:
            action = NetParamDef.PTZAction.TURN_DOWN;
            break;
            
        case PTZ_TURN_LEFT:
            action = NetParamDef.PTZAction.TURN_LEFT;
            break;
            
        case PTZ_TURN_RIGHT:
            action = NetParamDef.PTZAction.TURN_RIGHT;
            break;
            
        case PTZ_TURN_LEFT_UP:
            action = NetParamDef.PTZAction.TURN_LEFT_UP;
            break;
            
        case PTZ_TURN_LEFT_DOWN:
            action = NetParamDef.PTZAction.TURN_LEFT_DOWN;
            break;
            
        case PTZ_TURN_RIGHT_UP:
            action = NetParamDef.PTZAction.TURN_RIGHT_UP;
            break;
            
        case PTZ_TURN_RIGHT_DOWN:
            action = NetParamDef.PTZAction.TURN_RIGHT_DOWN;
            break;
            
        case PTZ_FOCUS_NEAR:
            action = NetParamDef.PTZAction.FOCUS_NEAR;
            break;
            
        case PTZ_FOCUS_FAR:
            action = NetParamDef.PTZAction.FOCUS_FAR;
            break;
            
        case PTZ_ZOOM_IN:
            action = NetParamDef.PTZAction.ZOOM_IN;
            break;
            
        case PTZ_ZOOM_OUT:
            action = NetParamDef.PTZAction.ZOOM_OUT;
            break;
            
        case PTZ_IRIS_OPEN:
            action = NetParamDef.PTZAction.IRIS_OPEN;
            break;
            
        case PTZ_IRIS_CLOSE:
            action = NetParamDef.PTZAction.IRIS_CLOSE;
            break;
            
        case PTZ_PAN_AUTO:
            action = NetParamDef.PTZAction.PAN_AUTO;
            break;
            
        // `default` shares the stop branch, so an unknown code such as 99 sends `ALL_STOP` instead
        // of being ignored.
        default:
        case PTZ_ALL_STOP:
            action = NetParamDef.PTZAction.ALL_STOP;
            break;
        }
        
        try {
            // Copied into a final local so that the anonymous `Runnable` can capture it.
            final NetParamDef.PTZAction pendingAction = action;
            // Work runs on the shared pool so the caller, often the UI, does not wait for the
            // network call.
            Account.getThreadPool().execute(new Runnable() {
                
                @Override
                public void run() {
                    performControl(pendingAction);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void performControl(NetParamDef.PTZAction action) {
        final Channel chn = mParentChannel.get();
        if (null == chn) {
            return;
        }
        final Device dev = chn.getParentDevice();
        // Only state 1 leads to a device call; in any other state the command is dropped without a
        // log entry.
        final int connectionState = dev.getConnectionState();
        
        if (1 == connectionState) {
            mLockPtz.lock();
            try {
                dev.mHbNet.controlPTZ(chn.getIndex(), action, 127, 0);
                
                // The log line follows the call, so it is written only if `controlPTZ` returned
                // without throwing.
                Log.i(TAG, toString() + action);
            }
            finally {
                mLockPtz.unlock();
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // 目前不需要特殊处理
    }
}
