/*
 * Builds outgoing command packets and collects the XML reply for one pending command, handing the
 * reply from the thread that receives packets to the thread that sent the command. Each packet is
 * a 28-byte header followed by the GB2312-encoded XML. The header holds the total length at offset
 * 0, protocol version 9 at offset 5, the command type at offset 6, and the first-frame and
 * last-frame flags at offsets 24 and 25. The calls must run in order: first createSendData or
 * createData, which clears the reply state. Then getSendBuffer is sent, and waitCmd blocks until
 * setRecvData or cancelWait wakes it or the time runs out.
 */
package net.majorkernelpanic.streaming.hbsms;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class SMSNetCommand {

    private static final String charsetName = "GB2312";       // 字符串传输时字符集名

    private byte[] mSendBuffer;                     // 待发送数据的buffer

    private byte mWaitCmdType;                      // 另一个线程等待结果是，设置关注的命令号

    private boolean mbWaitSuccess;                  // 是否已经获取到数据

    private String mResponseXML;                    // 回复的xml字符串

    private int mnDataLength;                       // 接收到的数据长度

    /**
     * 生成待发送的数据
     *
     * @param dataType 数据类型
     * @param waitType 等待回复的命令
     * @param data     xml字符串
     */
    protected void createSendData(byte dataType, byte waitType, String data) {
        byte[] dataBuf = null;
        // Clearing the flag and reply before the new packet is built keeps a reply to an earlier
        // command from satisfying the next waitCmd.
        mbWaitSuccess = false;
        int nLen;
        mnDataLength = 0;
        mWaitCmdType = waitType;
        mResponseXML = "";
        if (data != null) {
            try {
                // If encoding fails, dataBuf stays null and the packet is a bare 28-byte header.
                dataBuf = data.getBytes(charsetName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Total length counts the header, so 10 encoded XML bytes give nLen 38.
        if (dataBuf == null) {
            nLen = 28;
        } else {
            nLen = 28 + dataBuf.length;
        }

        // The array is reused while the length is unchanged; no path here writes bytes 7–23 or
        // 26–27, so they keep the zero they were allocated with.
        if (mSendBuffer == null || nLen != mSendBuffer.length) {
            mSendBuffer = new byte[nLen];
        }
        ByteBuffer sendBuf = ByteBuffer.wrap(mSendBuffer);
        sendBuf.order(null);
        sendBuf.putInt(nLen);//数据包长度
        sendBuf.put((byte) 0);//保留字段
        sendBuf.put((byte) 9);    //协议版本
        sendBuf.put(dataType);
        // Absolute puts leave the position at 7, which is why the payload position is set
        // explicitly below.
        sendBuf.put(24, (byte) 1);    // 起始数据帧
        sendBuf.put(25, (byte) 1);    // 最后一帧数据
        // The payload is written only when there is one, so a header-only packet ends at byte 28.
        if (nLen > 28) {
            sendBuf.position(28);//设置Buffer的读写位置

            sendBuf.put(dataBuf);
        }
    }

    /**
     * 生成待发送的数据
     *
     * @param dataType 数据类型
     * @param waitType 等待回复的命令
     * @param data     xml字符串
     */
    protected void createData(byte dataType, byte waitType, String data) {
        // Builds the same packet and resets the same wait state as createSendData, step for step.
        byte[] dataBuf = null;
        mbWaitSuccess = false;
        int nLen;
        mnDataLength = 0;
        mWaitCmdType = waitType;
        mResponseXML = "";
        if (data != null) {
            try {
                dataBuf = data.getBytes(charsetName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (dataBuf == null) {
            nLen = 28;
        } else {
            nLen = 28 + dataBuf.length;
        }

        if (mSendBuffer == null || nLen != mSendBuffer.length) {
            mSendBuffer = new byte[nLen];
        }
        ByteBuffer sendBuf = ByteBuffer.wrap(mSendBuffer);
        sendBuf.order(null);
        sendBuf.putInt(nLen);//数据包长度
        sendBuf.put((byte) 0);//保留字段
        sendBuf.put((byte) 9);    //协议版本
        sendBuf.put(dataType);
        sendBuf.put(24, (byte) 1);    // 起始数据帧
        sendBuf.put(25, (byte) 1);    // 最后一帧数据
        if (nLen > 28) {
            sendBuf.position(28);//设置Buffer的读写位置

            sendBuf.put(dataBuf);
        }
    }

    /**
     * 等待结果
     *
     * @param waitTime 等待时间，毫秒
     * @return true 已经获取到数据，false未获取到
     */
    protected boolean waitCmd(long waitTime) {
        // Cleared when the packet is built, so true means setRecvData ran after that. Timeout and
        // cancelWait both give false.
        try {
            // The flag is checked under the lock, so a reply that arrived before this point skips
            // the wait rather than sleeping the full timeout.
            synchronized (this) {
                if (!mbWaitSuccess) {
                    wait(waitTime);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // On interruption the exception is swallowed and whatever the flag holds at that moment is
        // returned.
        return mbWaitSuccess;
    }

    /**
     * 停止等待，并不是设置成功
     */
    public void cancelWait() {
        // The flag is cleared before the notify so the woken waitCmd returns false.
        mbWaitSuccess = false;
        synchronized (this) {
            notify();  // 唤醒等待的线程
        }
    }


    /**
     * 接收到数据
     *
     * @param data    待拷贝的数据
     * @param nOffset 待拷贝的数据偏移量
     * @param nLength 拷贝长度
     */
    public void setRecvData(byte[] data, int nOffset, int nLength) {

        // 进行封装
        mnDataLength = nLength;
        // A zero-length payload leaves the previous reply in place, which is the empty string set
        // when the packet was built.
        if (mnDataLength != 0) {
            try {
                // nOffset marks the start of the packet in the receive buffer; adding 28 skips its
                // header so only the XML text is decoded.
                mResponseXML = new String(data, 28 + nOffset, nLength, charsetName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Success is signalled even when decoding failed, in which case the reply stays as it was.
        mbWaitSuccess = true;   // 已获取到数据
        synchronized (this) {
            notify();  // 唤醒等待的线程
        }

    }


    protected byte[] getSendBuffer() {
        return mSendBuffer;
    }

    /**
     * 获取正在等待数据的命令号
     *
     * @return 命令号
     */
    protected byte getWaitCommandType() {
        return mWaitCmdType;
    }

    /**
     * Payload length of the last reply, 0 from packet creation until a reply arrives.
     */
    protected int getDataLength() {
        return mnDataLength;
    }

    protected String getResponseXML() {
        return mResponseXML;
    }

}
