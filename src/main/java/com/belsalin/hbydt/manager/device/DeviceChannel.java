/*
 * Selects channels of one device, either all of them or only those whose indexes appear in
 * channelFilter, and compares two selections by device identity and resulting channels.
 */
package com.belsalin.hbydt.manager.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class DeviceChannel {
    public Device device;
    /**
     * Empty means no filtering. Indexes with no matching channel are skipped, and duplicate
     * indexes yield duplicate entries.
     */
    public final List<Integer> channelFilter = new ArrayList<>();

    /**
     * Returns an empty list when device is null. The zero channel is added only when no filter is
     * set.
     */
    public List<Channel> getChannels(boolean includingZeroChannel) {
        List<Channel> channels = new ArrayList<>();
        if (null != device) {
            if (channelFilter.isEmpty()) {
                channels.addAll(device.getChannels());
                Channel zeroChannel = device.getZeroChannel();
                if (null != zeroChannel && includingZeroChannel) {
                    channels.add(zeroChannel);
                }
            } else {
                for (int i : channelFilter) {
                    Channel channel = device.getChannel(i);
                    if (null != channel) {
                        channels.add(channel);
                    }
                }
                Collections.sort(channels, new Comparator<Channel>() {
                    @Override
                    public int compare(Channel lhs, Channel rhs) {
                        // Subtraction cannot overflow because Channel requires non-negative
                        // indexes.
                        return lhs.getIndex() - rhs.getIndex();
                    }
                });
            }
        }
        return channels;
    }

    /**
     * Compares devices by reference and channel lists without the zero channel, using
     * Channel.equals element by element.
     */
    public boolean equals(Object object) {
        return this == object || ((object instanceof DeviceChannel)
                && device == ((DeviceChannel) object).device && getChannels(false).equals(((DeviceChannel) object).getChannels(false)));
    }
}
