// Stand-in: live stream of one channel for the first commit's old CDevCtrl. It opens its own connection to the
// address of the CDevCtrl it belongs to, asks for the channel (ProtRealPlay) and hands the stream to the callback.
// The command numbers are this stand-in's own.
package com.belsalin.netsdk;

import java.nio.ByteBuffer;

public class RealPlay extends CNetClient {
    static final short CMD_REALPLAY = 71;
    static final short CMD_REALPLAY_STOP = 72;

    private final int mChannel;
    private final int mStreamType;
    private final IStreamDataCallback mCallback;
    private boolean mbPlaying = false;

    public RealPlay(CDevCtrl dev, int channel, int streamType, IStreamDataCallback realCB) {
        strIP = dev.strIP;
        nConnPort = dev.nConnPort;
        nLoginId = dev.nLoginId;
        devType = dev.devType;
        mChannel = channel;
        mStreamType = streamType;
        mCallback = realCB;
    }

    public boolean play() {
        if (!createConnect()) {
            return false;
        }
        ans.create(nLoginId, CMD_REALPLAY, new ProtRealPlay(mChannel, mStreamType).getData());
        CPacket packet = new CPacket();
        packet.pack(ans.getByteArrayData(), ans.getLen());
        send(packet);
        if (!waitCmd(CMD_REALPLAY) || !mbPlaying) {
            stop();
            return false;
        }
        return true;
    }

    /** The 20-byte stop command (16-byte header and the channel) that CDevCtrl sends on its own link. */
    public byte[] getStopCmd() {
        byte[] data = new byte[4];
        ByteBuffer.wrap(data).order(null).putInt(mChannel);
        NetDataCommand cmd = new NetDataCommand();
        cmd.create(nLoginId, CMD_REALPLAY_STOP, data);
        return cmd.getByteArrayData();
    }

    public void stop() {
        close();
        mbPlaying = false;
    }

    @Override
    protected int netRecv(byte[] dataBuf, int nDataLen) {
        if (!mbPlaying) {
            if (nDataLen < 16) {
                return nDataLen;
            }
            ans.parse(dataBuf, 0, nDataLen, false);
            if (ans.getCmd() != CMD_REALPLAY || ans.getLen() > nDataLen) {
                return nDataLen;
            }
            mbPlaying = ans.getResult() != 0;
            bResult = true;
            synchronized (cmdLock) {
                cmdLock.notifyAll();
            }
            int rest = nDataLen - ans.getLen();
            System.arraycopy(dataBuf, ans.getLen(), dataBuf, 0, rest);
            nDataLen = rest;
        }
        if (mbPlaying && nDataLen > 0 && mCallback != null) {
            mCallback.dataCallback(2, dataBuf, 0, nDataLen);
            nDataLen = 0;
        }
        return nDataLen;
    }
}
