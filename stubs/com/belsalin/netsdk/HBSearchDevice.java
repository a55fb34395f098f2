// Stand-in: local replacement of the device SDK's LAN search. It answers from the simulated devices of
// HBNetCtrl (those with an address) and sends no broadcast.
package com.belsalin.netsdk;

import java.util.ArrayList;
import java.util.List;

public class HBSearchDevice {
    public static List<HBSearchedDeviceInfo> searchDevice() {
        List<HBSearchedDeviceInfo> list = new ArrayList<>();
        for (HBNetCtrl.SimDevice d : HBNetCtrl.devices()) {
            if (d.address.isEmpty())
                continue;
            HBSearchedDeviceInfo info = new HBSearchedDeviceInfo();
            info.serialNo = d.serial;
            synchronized (HBNetCtrl.class) {
                info.name = d.name;
            }
            info.ip = d.address;
            info.port = d.port;
            list.add(info);
        }
        return list;
    }
}
