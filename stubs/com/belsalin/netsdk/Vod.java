// Stand-in: playback stream of the first commit's old CDevCtrl (CNetPlayback is its type-1 form). It opens its
// own connection to the address of the CNetClient it belongs to, asks for the span and hands the stream to the
// callback. The command number is this stand-in's own.
package com.belsalin.netsdk;

import java.nio.ByteBuffer;

public class Vod extends CNetClient {
    static final short CMD_VOD = 73;

    protected int mnErrorCode = 0;
    protected int mnVodID = 0;
    protected boolean mbConnect = false;
    protected boolean mbFirstCallback = true;
    protected byte[] mFileHead = new byte[0];
    protected IStreamDataCallback mVodDataCallback = null;

    public Vod(final CNetClient dev) {
        strIP = dev.strIP;
        nConnPort = dev.nConnPort;
        nLoginId = dev.nLoginId;
        devType = dev.devType;
    }

    public byte getVodType() {
        return 0;
    }

    public byte[] getStopCmdData() {
        if (mnErrorCode != 0) {
            return null;
        }
        byte[] data = new byte[4];
        ByteBuffer.wrap(data).order(null).putInt(mnVodID);
        return data;
    }

    /** Throws when the device refuses or does not answer, so that CDevCtrl tries CNetPlayback. */
    public boolean play(final byte nChannel, final byte nFileType, final byte nStreamType, int nStartime,
            int nStopTime, IStreamDataCallback realCB) throws Exception {
        if (!createConnect()) {
            mnErrorCode = -7;
        } else {
            mVodDataCallback = realCB;
            final byte[] cmdData = new byte[11];
            final ByteBuffer byBuf = ByteBuffer.wrap(cmdData).order(null);
            byBuf.put(nChannel).put(nFileType).putInt(nStartime).putInt(nStopTime).put(nStreamType);
            ans.create(nLoginId, CMD_VOD, cmdData);
            CPacket packet = new CPacket();
            packet.pack(ans.getByteArrayData(), ans.getLen());
            send(packet);
            if (!waitCmd(CMD_VOD)) {
                mnErrorCode = -10;
            }
        }
        if (!mbConnect) {
            stop();
            throw new Exception(Integer.toString(mnErrorCode));
        }
        return true;
    }

    public boolean getFrame(int nStartime, int count, int flag) {
        return mbConnect;
    }

    public void stop() {
        close();
        mbConnect = false;
    }

    @Override
    protected int netRecv(byte[] dataBuf, final int nDataLen) {
        int nRemain = nDataLen;
        if (!mbConnect) {
            if (nRemain < 16) {
                return nRemain;
            }
            ans.parse(dataBuf, 0, nRemain, true);
            if (ans.getCmd() != CMD_VOD || ans.getLen() > nRemain) {
                return nRemain;
            }
            mbConnect = ans.getResult() != 0;
            mnErrorCode = ans.getErrorCode();
            if (ans.getDataLen() >= 4 && ans.getLparam() != null) {
                mnVodID = ByteBuffer.wrap(ans.getLparam()).order(null).getInt();
            }
            bResult = true;
            synchronized (cmdLock) {
                cmdLock.notifyAll();
            }
            nRemain -= ans.getLen();
            System.arraycopy(dataBuf, ans.getLen(), dataBuf, 0, nRemain);
        }
        if (mbConnect && nRemain > 0 && mVodDataCallback != null) {
            mVodDataCallback.dataCallback(2, dataBuf, 0, nRemain);
            nRemain = 0;
        }
        return nRemain;
    }
}
