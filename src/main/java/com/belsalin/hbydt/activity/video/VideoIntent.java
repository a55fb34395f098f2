/*
 * Carries video-playback parameters between screens as Intent extras. Static setters write device
 * lists, the current channel, grid size, grouping and function flags under fixed keys; from()
 * reads them back into a VideoIntent, using the Account singleton to turn serials into Device
 * objects. Devices are written as numbered keys "Device0", "Device1", … holding serials, each with
 * an optional int array of channel indexes under the device key plus "Channel". Extras that are
 * missing fall back to the same defaults the fields start with.
 */
package com.belsalin.hbydt.activity.video;

import android.content.Intent;
import android.support.annotation.Nullable;

import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceChannel;

import java.util.ArrayList;
import java.util.List;

public final class VideoIntent {

    /**
     * Bit flags for the video screen features; they have distinct single bits, so adding them
     * works like OR. LOCK is bit 6 and TALKBACK bit 7, and SNAPSHOT is bit 8 and RECORD bit 9.
     */
    public static final int FUNCTION_FLAG_VIDEO_TYPE = 1; // 默认显示视频设备
    public static final int FUNCTION_FLAG_GRID = 1 << 1; // 默认显示grid布局
    public static final int FUNCTION_FLAG_DEVICE_LIST = 1 << 2; // 显示左侧的设备列表
    public static final int FUNCTION_FLAG_CHANNEL_LIST = 1 << 3; // 显示底部通道列表
    public static final int FUNCTION_FLAG_PLAYBACK = 1 << 4; // 显示回放相关的功能
    public static final int FUNCTION_FLAG_PTZ = 1 << 5; // 显示云台功能
    public static final int FUNCTION_FLAG_TALKBACK = 1 << 7; // 显示对讲功能
    public static final int FUNCTION_FLAG_LOCK = 1 << 6; // 显示门锁功能
    public static final int FUNCTION_FLAG_RECORD = 1 << 9; // 显示录像功能
    public static final int FUNCTION_FLAG_SNAPSHOT = 1 << 8; // 显示快照功能
    public static final int FUNCTION_FLAG_PAGES = 1 << 10; // 显示分页相关功能
    public static final int FUNCTION_FLAG_TIME_AXIS = 1 << 11; // 显示时间轴
    public static final int FUNCTION_FLAG_CALENDAR = 1 << 12; // 显示日历
    public static final int FUNCTION_FLAG_PLAY_PAUSE = 1 << 13; // 显示暂停和播放
    public static final int FUNCTION_FLAG_SPEED = 1 << 14; // 回放播放倍速

    /**
     * Sums to 2039: every flag from bit 0 to bit 10 except CHANNEL_LIST (8).
     */
    public static final int FUNCTION_FLAG_MY_DEVICE_DEFAULT = FUNCTION_FLAG_VIDEO_TYPE + FUNCTION_FLAG_GRID + FUNCTION_FLAG_DEVICE_LIST
            + FUNCTION_FLAG_PLAYBACK + FUNCTION_FLAG_PTZ + FUNCTION_FLAG_TALKBACK
            + FUNCTION_FLAG_SNAPSHOT + FUNCTION_FLAG_LOCK + FUNCTION_FLAG_RECORD + FUNCTION_FLAG_PAGES;

    /**
     * Sums to 1865 = 1+8+64+256+512+1024; it has the channel list but no grid, device list,
     * playback, PTZ or talkback.
     */
    public static final int FUNCTION_FLAG_PUBLIC_DEVICE_DEFAULT = FUNCTION_FLAG_VIDEO_TYPE + FUNCTION_FLAG_CHANNEL_LIST + FUNCTION_FLAG_LOCK
            + FUNCTION_FLAG_SNAPSHOT + FUNCTION_FLAG_RECORD + FUNCTION_FLAG_PAGES;

    public static final int FUNCTION_FLAG_SHARED_DEVICE_DEFAULT = FUNCTION_FLAG_PUBLIC_DEVICE_DEFAULT;

    /**
     * Sums to 31556; VIDEO_TYPE is not included, unlike the other defaults.
     */
    public static final int FUNCTION_FLAG_PLAYBACK_DEFAULT = FUNCTION_FLAG_DEVICE_LIST + FUNCTION_FLAG_LOCK
            + FUNCTION_FLAG_SNAPSHOT + FUNCTION_FLAG_RECORD + FUNCTION_FLAG_TIME_AXIS + FUNCTION_FLAG_CALENDAR +
            FUNCTION_FLAG_PLAY_PAUSE + FUNCTION_FLAG_SPEED;

    private static final String REQUEST_DEVICE_COUNT = "DeviceCount";
    private static final String REQUEST_DEVICE = "Device";
    private static final String REQUEST_CHANNEL = "Channel";
    private static final String REQUEST_CURRENT_DEVICE = "CurrentDevice";
    private static final String REQUEST_CURRENT_CHANNEL = "CurrentChannel";
    private static final String REQUEST_GRID_ROW_COUNT = "GridRowCount";
    private static final String REQUEST_GRID_COLUMN_COUNT = "GridColumnCount";
    private static final String REQUEST_GROUP_BY_DEVICE = "GroupByDevice"; // 是否按照设备分组
    private static final String REQUEST_FUNCTION_FLAG = "FunctionFlag";
    //准备播放的设备通道列表
    private List<DeviceChannel> mDeviceChannels = new ArrayList<>();
    //当前要播放的通道
    private Channel mCurrentChannel = null;

    /**
     * These start values equal the fallbacks in from(), so from(null) gives a single-cell grid,
     * grouping by device and the my-device flags.
     */
    private int mGridRowCount = 1;
    private int mGridColumnCount = 1;
    private boolean mGroupByDevice = true; // 是否按照设备分组
    private int mFunctionFlag = FUNCTION_FLAG_MY_DEVICE_DEFAULT;

    //默认显示单个通道
    private VideoIntent() {
    }

    /**
     * Null gives a VideoIntent holding only defaults. A listed device is kept only when
     * findDeviceBySn returns non-null for its serial, so the resulting list can be shorter than
     * DeviceCount.
     */
    public static VideoIntent from(@Nullable Intent intent) {

        VideoIntent videoIntent = new VideoIntent();

        if (intent != null) {
            Account account = Account.getInstance();
            videoIntent.mGridRowCount = intent.getIntExtra(REQUEST_GRID_ROW_COUNT, 1);
            videoIntent.mGridColumnCount = intent.getIntExtra(REQUEST_GRID_COLUMN_COUNT, 1);

            int deviceCount = intent.getIntExtra(REQUEST_DEVICE_COUNT, 0);
            if (deviceCount > 0) {
                for (int i = 0; i < deviceCount; i++) {
                    String deviceKey = REQUEST_DEVICE + i;
                    String deviceSn = intent.getStringExtra(deviceKey);
                    Device device = account.findDeviceBySn(deviceSn);
                    if (device != null) {
                        DeviceChannel dc = new DeviceChannel();
                        dc.device = device;

                        //获取通道信息
                        String channelFilterKey = deviceKey + REQUEST_CHANNEL;
                        // No array under this key leaves the DeviceChannel's filter as it was.
                        int[] channelFilterArray = intent.getIntArrayExtra(channelFilterKey);
                        if (channelFilterArray != null) {
                            for (int index : channelFilterArray) {
                                dc.channelFilter.add(index);
                            }
                        }
                        videoIntent.mDeviceChannels.add(dc);
                    }
                }
            }

            String currentDeviceSn = intent.getStringExtra(REQUEST_CURRENT_DEVICE);
            Device currentDevice = account.findDeviceBySn(currentDeviceSn);
            if (currentDevice != null) {
                // When no channel index was written, -1 is passed to getChannel.
                int currentChannelIndex = intent.getIntExtra(REQUEST_CURRENT_CHANNEL, -1);
                videoIntent.mCurrentChannel = currentDevice.getChannel(currentChannelIndex);
            }

            videoIntent.mGroupByDevice = intent.getBooleanExtra(REQUEST_GROUP_BY_DEVICE, true);
            videoIntent.mFunctionFlag = intent.getIntExtra(REQUEST_FUNCTION_FLAG, FUNCTION_FLAG_MY_DEVICE_DEFAULT);
        }

        return videoIntent;
    }

    /**
     * The count written is the full list size, but i advances for every entry, including null
     * ones. Each key therefore matches the list position, and a skipped entry simply has no
     * "DeviceN" extra. For example, the third device's filter goes under "Device2Channel".
     */
    public static void setDeviceChannels(Intent intent, List<DeviceChannel> deviceChannels) {

        if (intent != null && deviceChannels != null) {
            intent.putExtra(REQUEST_DEVICE_COUNT, deviceChannels.size());

            int i = 0;
            for (DeviceChannel dc : deviceChannels) {
                if (dc != null && dc.device != null) {
                    String deviceKey = REQUEST_DEVICE + i;
                    intent.putExtra(deviceKey, dc.device.getDeviceSn());

                    //将通道信息写入Intent中
                    if (!dc.channelFilter.isEmpty()) {
                        int[] channelFilterArray = new int[dc.channelFilter.size()];
                        int j = 0;

                        for (Integer integer : dc.channelFilter) {
                            int index = integer;
                            channelFilterArray[j++] = index;
                        }
                        String channelFilterKey = deviceKey + REQUEST_CHANNEL;
                        intent.putExtra(channelFilterKey, channelFilterArray);
                    }
                }

                i++;
            }
        }
    }

    /**
     * Wraps each device in a DeviceChannel with no channel filter. A null list still writes a
     * DeviceCount of 0 when the intent is non-null.
     */
    public static void setDevices(Intent intent, List<Device> devices) {

        List<DeviceChannel> deviceChannels = new ArrayList<>();
        if (devices != null) {
            for (Device device : devices) {
                DeviceChannel dc = new DeviceChannel();
                dc.device = device;
                deviceChannels.add(dc);
            }
        }
        setDeviceChannels(intent, deviceChannels);
    }

    public static void setDeviceChannel(Intent intent, DeviceChannel deviceChannel) {
        List<DeviceChannel> deviceChannels = new ArrayList<>();
        if (deviceChannel != null) {
            deviceChannels.add(deviceChannel);
        }
        setDeviceChannels(intent, deviceChannels);
    }

    public static void setDevice(Intent intent, Device device) {

        List<DeviceChannel> deviceChannels = new ArrayList<>();
        if (device != null) {
            DeviceChannel dc = new DeviceChannel();
            dc.device = device;
            deviceChannels.add(dc);
        }
        setDeviceChannels(intent, deviceChannels);
    }

    public List<DeviceChannel> getDeviceChannels() {
        // Returns the instance's own list, so a caller that changes it changes this object's
        // state.
        return mDeviceChannels;
    }

    public static void setCurrentChannel(Intent intent, Channel channel) {

        if (intent != null && channel != null) {
            // The serial comes from the channel's parent device, so the pair read back by from()
            // names the same device and index.
            intent.putExtra(REQUEST_CURRENT_DEVICE, channel.getParentDevice().getDeviceSn());
            intent.putExtra(REQUEST_CURRENT_CHANNEL, channel.getIndex());
        }
    }

    public static void setCurrentChannel(Intent intent, String deviceSn, int channelIndex) {

        if (intent != null && deviceSn != null) {
            intent.putExtra(REQUEST_CURRENT_DEVICE, deviceSn);
            intent.putExtra(REQUEST_CURRENT_CHANNEL, channelIndex);
        }
    }

    public Channel getCurrentChannel() {
        return mCurrentChannel;
    }

    public static void setGridSize(Intent intent, int rowCount, int columnCount) {
        if (intent != null) {
            intent.putExtra(REQUEST_GRID_ROW_COUNT, rowCount);
            intent.putExtra(REQUEST_GRID_COLUMN_COUNT, columnCount);
        }
    }

    public int getGridRowCount() {
        return mGridRowCount;
    }

    public int getGridColumnCount() {
        return mGridColumnCount;
    }

    public static void setGroupByDevice(Intent intent, boolean isGroupByDevice) {
        if (intent != null) {
            intent.putExtra(REQUEST_GROUP_BY_DEVICE, isGroupByDevice);
        }
    }

    public boolean getGroupByDevice() {
        return mGroupByDevice;
    }

    public static void setFunctionFlag(Intent intent, int functionFlag) {
        if (intent != null) {
            intent.putExtra(REQUEST_FUNCTION_FLAG, functionFlag);
        }
    }

    public int getFunctionFlag() {
        return mFunctionFlag;
    }
}
