/*
 * A `Channel` subclass for a device's composite channel. It changes inherited behaviour according
 * to an optional `ZeroChannelConfig` supplied after construction. While that config is null, sub
 * stream and playback count as unsupported, and hit testing falls back to `Channel`. `startVideo`
 * chooses between playback, a fallback to live view, and the HD stream. Renaming is always refused
 * with code -302.
 */
package com.belsalin.hbydt.manager.device;

import android.content.Context;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.netsdk.ZeroChannelConfig;
import com.belsalin.playsdk.PlaySurfaceView;

/**
 * 设备的复合通道（零通道）。
 */
class ZeroChannel extends Channel {

    static final String TAG = ZeroChannel.class.getSimpleName();

    /**
     * Stays null until `setZeroChannelConfig` is called; every method that reads it checks for
     * null first.
     */
    ZeroChannelConfig mConfig = null;

    ZeroChannel(Device parent, int index) {
        super(parent, index);
    }

    public void setZeroChannelConfig(ZeroChannelConfig conf) {
        this.mConfig = conf;
    }

    public String toString() {
        return mParentDevice.get().toString() + "复合通道";
    }

    public boolean isZeroChannel() {
        return true;
    }

    public boolean isSupportZeroChannelSubStream() {
        return (null == mConfig) ? false : mConfig.isSupportSubStream();
    }

    /**
     * With `bIncluded` true, the device name is inserted into a string-resource format; otherwise
     * a fixed label without the device name is returned.
     */
    public String getFriendlyName(boolean bIncluded) {
        final Device parentDevice = this.getParentDevice();
        final String devName = parentDevice.getName();
        final Context context = Account.getInstance().getContext();

        String text;

        if (bIncluded) {
            final String formatter = context.getResources().getString(R.string.device_zero_channel_name_formatter);
            text = String.format(formatter, devName);
        }
        else {
            text = context.getResources().getString(R.string.device_zero_channel);
        }

        return text;
    }

    @Override
    public void setName(String name, FinishCallback callback, Object tag) {
        // With a null callback, the rename request is ignored silently.
        if (null != callback) {
            // 复合通道不支持修改名称
            callback.onFinish(-302, tag);
        }
    }

    @Override
    public void startVideo(PlaySurfaceView playSurface, long time, int subType, StartVideoCallback callback, Object tag) {

        // A positive time means playback and 0 means live view, matching the meaning of
        // `startTime` in `VideoCommand`.
        if (time > 0) {
            // 回放，如果不支持回放，则改为实时预览
            if (null != mConfig && mConfig.isSupportVod()) {
                super.startVideo(playSurface, time, subType, callback, tag);
            }
            else if (null != callback) {
                super.startVideo(playSurface, 0, subType, callback, tag);
            }
        }
        else {
            // 实时预览，复合通道不支持子码流时使用类型 10
            int videoType = isSupportZeroChannelSubStream() ? subType : VIDEO_TYPE_HD;

            super.startVideo(playSurface, time, videoType, callback, tag);
        }
    }

    @Override
    public int hitTest(float x, float y) {
        int channelIndex;

        if (null == mConfig) {
            // 未获取到配置，使用默认检测
            channelIndex = super.hitTest(x, y);
        }
        else {
            // 将比例坐标限制在 0~1 并转换到 0~10000 的相对坐标，由配置查找对应通道
            x = Math.min(Math.max(x, 0.f), 1.f);
            y = Math.min(Math.max(y, 0.f), 1.f);

            // The cast truncates; for example x 0.25 and y 1.3 are clamped to 0.25 and 1.0 and
            // give coordinates 2500 and 10000.
            int coord_x = (int) (x * 10000.0F);
            int coord_y = (int) (y * 10000.0F);

            // The index comes straight from the config's lookup and is returned without further
            // checks.
            channelIndex = mConfig.getChannelByPoint(coord_x, coord_y);
        }

        return channelIndex;
    }
}
