/*
 * Keeps one TCP link to a device and passes the bytes it receives to a subclass parser.
 * createTCPConnect first tears down any old link, then runs ConnectRunnable on its own thread and
 * waits for it to finish. On success that runnable starts ReceiveRunnable, which reads into one
 * buffer and hands it to handleRecvData until the peer closes or the link fails. The socket and
 * both stream fields are shared by the caller's thread, the connect thread and the receive thread,
 * and closeConnect resets them all to null.
 */
package com.belsalin.netsdk;

import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public abstract class BaseNetControl {
    /**
     * Held in mCallback; in this class only onDisconnected is invoked, on the receive thread, when
     * a read ends the link.
     */
    public static interface NetDataCallback {
        enum DataType {
            DATA_TYPE_UNKNOWN     ,
            DATA_TYPE_FILEHEAD    ,
            DATA_TYPE_AVDATA      ,
            DATA_TYPE_IFRAME      ,
            DATA_TYPE_PFRAME      ,
            DATA_TYPE_AUDIO
        }

        void onNetData(DataType type,byte[] pData,int nOffset,int nLen,long timestamp);
        void onDisconnected();
    }

    private static final String TAG = "BaseNetControl";

    final private static int CONNCET_WAIT_TIME = 6*1000;
    /**
     * Read timeout in milliseconds; a read that sees no bytes for 10 s throws
     * SocketTimeoutException, which the receive loop treats as a quiet link and retries.
     */
    final private static int READ_WAIT_TIME = 10*1000;

    protected int mnLocalPort;
    /**
     * The receive thread sizes its buffer from this once at start but uses it again in every read
     * length, so a subclass sets it before connecting and leaves it unchanged while the link is
     * up.
     */
    protected int mnReadBufferLength = 8*1024;
    /**
     * Volatile because the connect thread assigns it, the receive thread polls isClosed on it, and
     * closeConnect nulls it from the caller's thread.
     */
    private volatile Socket mSocket;
    /**
     * Refreshed with System.nanoTime() on each successful read, so it is only comparable with
     * other nanoTime values.
     */
    protected long mnLastDataTime = System.nanoTime();
    /**
     * 20 s in nanoseconds: 20*1000*1000 stays within int range, and the final 1000L widens the
     * product to long, giving 20,000,000,000.
     */
    protected long mnNoDataThreshold = 20*1000*1000*1000L;
    protected boolean mbPause = false;

    private DataInputStream mStreamRead;
    private DataOutputStream mStreamWrite;

    private Thread mSendThread;
    private Thread mRecvThread;
    protected NetDataCallback mCallback;
    /**
     * File in external storage opened by createTCPConnect; sendFrameData copies each sent frame
     * into it, and closeConnect closes it.
     */
    FileOutputStream out = null;


    /**
     * Parses the recvdLen valid bytes at the start of bytes and returns how many unconsumed bytes
     * remain. The next read is written right after that count, so those bytes must stay at the
     * front of the array. A negative return discards all of them, and returning the full buffer
     * length leaves no room to read.
     */
    protected abstract int handleRecvData(byte[] bytes, int recvdLen);

    private class ReceiveRunnable implements Runnable {
        @Override
        public void run() {
            // Count of leftover bytes kept at the front of readBuffer. For example, with an
            // 8192-byte buffer and 100 left over, the next read asks for at most 8092 bytes, and
            // handleRecvData then sees 100 plus the bytes read.
            int nOffset = 0;
            int nReadLength = 0;
            byte[] readBuffer = new byte[mnReadBufferLength];
            // When closeConnect closes the socket, the blocked read fails, the catch continues
            // because isClosed is true, and this check ends the loop without onDisconnected.
            while(mStreamRead != null && !mSocket.isClosed()) {
                if (nOffset < 0)
                    nOffset = 0;
                try {
                    nReadLength = mStreamRead.read(readBuffer, nOffset, mnReadBufferLength - nOffset);
                } catch (IOException e) {
                    Log.w(TAG , BaseNetControl.this +  "recv IOException" + e.getClass().toString());
                    // A timeout is a quiet link, and a local close ends the loop by its condition.
                    // Any other error, such as a reset, is a lost link and is handled as -1.
                    if (e instanceof SocketTimeoutException || mSocket.isClosed()) {
                        continue;
                    }
                    nReadLength = -1;
                }
                // -1 means the peer closed the stream or the link failed; this is the only path
                // that calls onDisconnected.
                if (-1 != nReadLength) {
                    mnLastDataTime = System.nanoTime();
                    nOffset = handleRecvData(readBuffer, nOffset + nReadLength) ;
                }else {
                    Log.i(TAG , BaseNetControl.this + "对端关闭socket");
                    // Copied to a local first, so mCallback becoming null between the check and
                    // the call cannot raise a NullPointerException.
                    NetDataCallback cb =  mCallback;
                    if(null != cb)
                        cb.onDisconnected();
                    break;
                }
            }
        }
    }

    private class ConnectRunnable implements Runnable {
        String mAddress;
        int mnPort;
        ConnectRunnable(String address, int port) {
            mAddress = address;
            mnPort = port;
        }

        public void run() {
            // Assigned before connecting so the catch block can close a half-open socket; it is
            // nulled there on failure, and createTCPConnect reports that null as failure.
            mSocket = new Socket();
            InetSocketAddress remoteAddr = new InetSocketAddress(mAddress, mnPort);
            try {
                mSocket.connect(remoteAddr, CONNCET_WAIT_TIME);
                mnLocalPort = mSocket.getLocalPort();
                mSocket.setSoTimeout(READ_WAIT_TIME);
                mStreamWrite = new DataOutputStream(mSocket.getOutputStream());
                mStreamRead = new DataInputStream(mSocket.getInputStream());

                mRecvThread = new Thread(new ReceiveRunnable());
                mRecvThread.start();
            } catch (java.io.IOException e) {
                Log.w(TAG, BaseNetControl.this + " createTCPConnect error close()");
                e.printStackTrace();
                try{
                    if (mSocket != null){
                        if(mStreamRead != null){
                            mStreamRead.close();
                            mStreamRead = null;
                        }
                        if (mStreamWrite != null){
                            mStreamWrite.close();
                            mStreamWrite = null;
                        }
                        mSocket.close();
                        mSocket = null;
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

    }
    // 连接服务器
    protected synchronized boolean createTCPConnect(String address, int port) {
        // Drops any previous link and joins its receive thread before a new socket replaces
        // mSocket.
        closeConnect();
        try {
            String TESTFILENET = Environment.getExternalStorageDirectory().getPath() + "/net.data";
            out = new FileOutputStream(new File(TESTFILENET));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Thread connectThread = new Thread(new ConnectRunnable(address, port));
        connectThread.start();
        // Blocks the caller until the connect thread finishes, so the return value sees the final
        // mSocket.
        if (connectThread.isAlive()) {
            try {
                connectThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return mSocket != null;
    }

    protected boolean isConnected() {
        return mSocket != null && !mSocket.isClosed();
    }

    /**
     * Null input or no open stream returns silently, and write errors are only printed, so callers
     * cannot tell whether the bytes went out.
     */
    protected void sendData(byte[] pData) {
        if (null == pData) {
            return;
        }

        if (mStreamWrite == null) {
            return;
        }
        try {
            mStreamWrite.write(pData);
            mStreamWrite.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    protected void sendFrameData(byte[] pData) {
        // order(null) leaves the buffer little-endian, so getInt reads the first four bytes as the
        // frame's total byte count.
        ByteBuffer bb = ByteBuffer.wrap(pData);
        bb.order(null);
        int nDataLen = bb.getInt();
        if (null == pData) {
            return;
        }

        if (mStreamWrite == null) {
            return;
        }
        try {
            // Only nDataLen bytes are sent, so pData may be longer than the frame. With a length
            // field of 1028, 1028 bytes go to the socket and the first 1000 go to the file, 28
            // being the SMS_CMD_HEAD_LENGTH value.
            mStreamWrite.write(pData, 0, nDataLen);
            mStreamWrite.flush();
            out.write(pData, 0,  nDataLen - 28);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with createTCPConnect so a connect and a close never interleave; with no link
     * it only closes the file and returns.
     */
    protected synchronized void closeConnect() {
        try {
            if (out != null) {
                out.close();
                out = null;
            }
        } catch (Exception  e)  {
            e.printStackTrace();
        }
        if (mSocket == null) {
            return;
        }
        try {
            // Closing the socket first makes a read blocked in the receive thread fail, which lets
            // that thread leave its loop before the join below.
            mSocket.close();
            // TODO 如果send正在阻塞，close socket，也不能关闭mStreamWrite的话，就只能发interrupt()中断阻塞
            if (mStreamWrite != null) {
                mStreamWrite.close();
            }

            if (mStreamRead != null) {
                mStreamRead.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        //TODO 如果out(fwrite)阻塞，或者out.write(byte[])阻塞，就只能使用interrupt()了

         if (mSendThread != null && mSendThread.isAlive()) {
             try {
                byte[] abc = new byte[1];
                sendData(abc);
                 mSendThread.join();
             } catch (InterruptedException e) {
                 e.printStackTrace();
             }
        }

        if (mRecvThread != null && mRecvThread.isAlive()) {
            try {
                mRecvThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Cleared last, so isConnected reports false and a later createTCPConnect starts from
        // empty fields.
        mSocket = null;
        mStreamWrite = null;
        mStreamRead = null;
        mSendThread = null;
        mRecvThread = null;
    }
}
