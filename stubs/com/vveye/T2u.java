// Stand-in: local replacement of the P2P tunnel client. No server is contacted: a tunnel port maps
// straight to the device stand-in's address on this machine.
package com.vveye;

import java.util.HashMap;
import java.util.Map;

public class T2u {
    private static boolean sInit;
    private static int sNextPort = 20000;
    private static final Map<Integer, String> sPorts = new HashMap<>();

    public static synchronized int Init(String server, char port, String key) {
        sInit = true;
        return 0;
    }

    public static synchronized void Exit() {
        sInit = false;
        sPorts.clear();
    }

    /** 1 while the client is set up. */
    public static synchronized int Status() {
        return sInit ? 1 : 0;
    }

    /** Maps a local port to remotePort at address ip of the peer uuid; returns the local port, or -1. */
    public static synchronized int AddPortV3(String uuid, String password, String ip, char remotePort, char localPort) {
        if (!sInit || uuid == null || uuid.isEmpty())
            return -1;
        int port = localPort != 0 ? localPort : sNextPort++;
        sPorts.put(port, uuid + "@" + ip + ":" + (int) remotePort);
        return port;
    }

    public static synchronized int DelPort(char port) {
        return sPorts.remove((int) port) != null ? 0 : -1;
    }
}
