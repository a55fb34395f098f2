/*
 * Holds a device's zero-channel settings: whether it is on, which channel each tile of the
 * composite picture shows, where each tile sits in a 0–10000 coordinate square, and sub-stream and
 * VOD support flags. Package code fills it through one of the two parseParam overloads and the two
 * setters, and callers then read it through the getters. The first overload builds a layout from a
 * flag array and a channel count; the second reads a fixed-size binary record holding explicit
 * tile rectangles. getChannelByPoint maps a touch point back to a channel using the two parallel
 * arrays.
 */
package com.belsalin.netsdk;

import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * 零通道配置
 */

public class ZeroChannelConfig {
    boolean mbEnable;
    /**
     * Parallel to mVideoSize: the entry at index i is the 1-based channel shown in tile i, and 0
     * marks an unused grid cell.
     */
    byte[] mVideoChannel;
    Rect[] mVideoSize;
    boolean mbSupportSubStream;
    boolean mIsSupportVod;
    ZeroChannelConfig() {

    }

    /** 是否启用零通道 */
    public boolean isEnableZeroChannel() {
        return mbEnable;
    }

    /** 是否支持子码流 */
    public boolean isSupportSubStream() {
        return mbSupportSubStream;
    }

    public boolean isSupportVod() {
        return mIsSupportVod;
    }

    /** 获取所有视频画面在子窗口中的位置 */
    public Rect[] getAllVideoSize() {
        return mVideoSize;
    }

    /** 获取视频画面所属通道 */
    public byte[] getVideoBelongstoChannel() {
        return mVideoChannel;
    }

    /** 根据坐标获取通道（每个坐标范围为0-10000） */
    public int getChannelByPoint(int x, int y) {
        int nChannel = -1;
        if(null == mVideoSize || null == mVideoChannel)
            return nChannel;

        // Rect.contains is half-open (left <= x < right, top <= y < bottom), and the first tile
        // that matches wins.
        for(int i = 0; i< mVideoSize.length; ++i) {
            if(mVideoSize[i].contains(x, y)){
                // Converts the stored 1-based channel to 0-based. A padding cell holds 0, so a hit
                // there also yields -1; with 5 channels, the point (7000, 4000) falls in cell 5,
                // which is padding.
                nChannel = mVideoChannel[i] - 1;
                break;
            }
        }
        return nChannel;
    }

    void parseParam(byte[] param, int nChannelCount) {
        if (null == param || param.length < 1 || 0 == param[0])
            return;

        if (nChannelCount < 0 || param.length < 4 + nChannelCount)
            return;

        mbEnable = true;
        // Zero-channel counts as enabled only if every per-channel byte from offset 4 onward is
        // nonzero.
        for(int i=0; i<nChannelCount; ++i){
            if(0 == param[i+4]){
                mbEnable = false;
                break;
            }
        }

        if (!mbEnable)
            return;

        // 特殊处理
        if(6 == nChannelCount){
            Rect[] videoRect = {
                    new Rect(0, 0, 6667, 6667),
                    new Rect(6668, 0, 10000, 3333),
                    new Rect(6668, 3334, 10000, 6667),
                    new Rect(0, 6668, 3333, 10000),
                    new Rect(3334, 6668, 6667, 10000),
                    new Rect(6668, 6668, 10000, 10000),
            };
            mVideoChannel = new byte[]{1, 2, 3, 4, 5, 6};
            mVideoSize = videoRect;
            return;
        }

        // 默认处理方法
        int nVideoCountBase = (int)Math.ceil(Math.sqrt(nChannelCount));
        int nVideoCount = nVideoCountBase*nVideoCountBase;
        int nPerVideoSize = 10000/nVideoCountBase;

        mVideoSize = new Rect[nVideoCount];
        mVideoChannel = new byte[nVideoCount];

        int nIndex = 0;
        for(int i=0; i<nVideoCountBase; ++i){
            for(int j=0; j<nVideoCountBase; ++j){
                if(nIndex < nChannelCount){
                    mVideoChannel[nIndex] = (byte)(nIndex + 1);
                } else {
                    mVideoChannel[nIndex] = 0;
                }

                mVideoSize[nIndex] = new Rect();
                // The "+ i" and "+ j" shifts leave a one-unit gap between neighbours. Cell row 1,
                // column 2 then spans top 3334 to bottom 6666 and left 6668 to right 9999.
                mVideoSize[nIndex].top = i*nPerVideoSize + i;
                mVideoSize[nIndex].bottom = (i+1)*nPerVideoSize;
                mVideoSize[nIndex].left = j*nPerVideoSize + j;
                mVideoSize[nIndex].right = (j+1)*nPerVideoSize;

                if(mVideoSize[nIndex].bottom > 10000)
                    mVideoSize[nIndex].bottom = 10000;
                if(mVideoSize[nIndex].right > 10000)
                    mVideoSize[nIndex].right = 10000;

                nIndex++;
            }
        }
    }

    void parseParam(byte[] param) {
        // The largest count a positive signed byte can hold is 127. Those tiles end at 156 + 127 *
        // 8 = 1172, so the 1180-byte minimum keeps every read in bounds.
        if(null == param || param.length < 1180)
            return;

        ByteBuffer buffer = ByteBuffer.wrap(param);
        buffer.order(null);
        // 是否启用零通道
        mbEnable = 0 != buffer.getInt();

        if(!mbEnable)
            return;

        // 可查看的视频画面数
        byte nVideoCount = param[155];
        // A count byte at or above 128 reads as negative here and is treated like zero.
        if(nVideoCount <=0)
            return;

        mVideoChannel = new byte[nVideoCount];
        mVideoSize = new Rect[nVideoCount];
        // 视频画面信息起始位置
        int position = 156;
        for(byte i=0; i<nVideoCount; ++i){
            // The channel bytes start at offset 4, just after the enable int.
            mVideoChannel[i] = param[i+4];

            // 每个画面信息: s16 x, y, w, h（在子窗口中的位置）
            mVideoSize[i] = new Rect();
            mVideoSize[i].left = buffer.getShort(position);
            mVideoSize[i].top = buffer.getShort(position+2);
            // The record stores width and height, so they are added to x and y to get right and
            // bottom.
            mVideoSize[i].right = buffer.getShort(position+4) + mVideoSize[i].left;
            mVideoSize[i].bottom = buffer.getShort(position+6) + mVideoSize[i].top;
            position += 8;
        }
    }


    void setSupportSubStream(boolean bSupport){
        mbSupportSubStream = bSupport;
    }

    void setSupportVod(boolean isSupport){
        this.mIsSupportVod = isSupport;
    }
}
