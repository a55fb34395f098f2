/*
 * Base TCP client. reconn runs a connector thread and waits for it; a successful connect starts a
 * sender thread that writes queued CPacket bytes and a receiver thread that hands accumulated
 * bytes to netRecv. Subclasses override netRecv to parse replies, and it returns how many unused
 * bytes it left at the buffer start for the next read to append to. Callers queue a request with
 * send, then block in waitCmd until netRecv sets bResult and notifies cmdLock, or mnWaitTime
 * passes. The int state field is written and read by all these threads, and close stops the
 * threads and empties the queue.
 */
package com.belsalin.netsdk;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 仅在子线程使用的网络通讯类
 * 作用：1.处理子类通过send函数发送的Request命令
 *       2.处理子类的netRecv函数Response命令的回调 
 */

public class CNetClient {
	protected final static int DEV_DVR = 0;
	protected final static int DEV_IPC = 1; 
	protected final static int DEV_NVR = 2;
	
	private final String TAG = "CNetClient";
	
	private final int SOCKET_READ_TIMEOUT = 6000; //6s
	
    private final int STATE_OPEN = 0x0001;
    private final int STATE_CLOSE = 0x0002;
    private final int STATE_CONNECT_START = 0x0004;
    private final int STATE_CONNECT_SUCCESS = 0x0008;
    private final int STATE_CONNECT_FAILED = 0x0010;
   
	protected int state = STATE_CONNECT_START;
    protected int nLocalPort = 0;
    protected int nConnPort = 600;
	protected String strIP = "203.0.113.10";
	
    protected final Object cmdLock = new Object();
	protected short curCmd = -1;
	protected NetDataCommand ans = new NetDataCommand();	
	protected int nLoginId = 0;
	protected boolean bResult = false;
	protected int mnRecvBufferLen = 16*1024;
	protected int devType = DEV_DVR;
	
	private int nConnTimeOut = 5000;
	private DataOutputStream dout = null;
	private DataInputStream din = null;
	private Socket socket = null;
	private Thread conn = null;
	private Thread send = null;
	private Thread rec = null;
	private LinkedBlockingQueue<CPacket> requestQueue = new LinkedBlockingQueue<CPacket>();
	private final Object sendLock = new Object();
	protected Lock lock = new ReentrantLock();
	protected int mnWaitTime = 10000;
	protected long lastConnTime = 0;
	
	public CNetClient() {
		Log.d(TAG, "constructor");
	}
	
	/**
	 * Returns the packet's id at once; the sender thread writes it later, and cancel can still
	 * drop it until then.
	 */
	public int send(final CPacket in) {
		requestQueue.add(in);
		synchronized (sendLock) {
			sendLock.notifyAll(); // 通过此函数实现了多线程之间等待与唤醒机制
		}
		return in.getId();
	}

	/**
	 * Removes every still-queued packet carrying that id; a packet already taken by the sender is
	 * unaffected.
	 */
	public void cancel(final int reqId) {
		final Iterator<CPacket> mIterator = requestQueue.iterator();
		while(mIterator.hasNext()) {
			final CPacket packet = mIterator.next();
			if(packet.getId() == reqId) {
				mIterator.remove();
			}
		}
	}

	public boolean createConnect() {
		// Resetting lastConnTime lets reconn skip its 20-second throttle.
		lastConnTime = 0;
		return reconn();
	}

	public boolean createConnect(final String hostName, final int port) {
		Log.d(TAG, "open");
		lastConnTime = 0;
		strIP = hostName;
		nConnPort = port;		
		return reconn();
	}
	
	public synchronized boolean reconn() {
		boolean bRetC = false;
		// At most one attempt per 20 s; because the receiver sets lastConnTime on every read, this
		// also returns false within 20 s of the last data received.
		if(System.currentTimeMillis() - lastConnTime >= 20000) {
			lastConnTime = System.currentTimeMillis();
			close();
			state = STATE_OPEN;
			conn = new Thread(new Conn());
			conn.start();
			// The caller's thread blocks until Conn either connects or fails, so state can be
			// checked right after.
			if(conn.isAlive()) {
				try {
					conn.join();//主线程停下等待子线程
				} catch (InterruptedException e) {
					Log.d(TAG, "reconn: the connection is interrupted");
					close();
				}
			}
			if(state == STATE_CONNECT_SUCCESS) {
				bRetC = true;
			}
		}
		
		return bRetC;
	}
	 
	public synchronized void close() {
		try {
			// A second close skips the teardown and only clears the queue.
			if(state != STATE_CLOSE) {
				state = STATE_CLOSE;
				synchronized (sendLock) {  //唤醒等待中的发送线程
					Log.e(TAG, this + "colse sendLock.notifyAll");
					sendLock.notifyAll();
				}
				
				try {
					if(null != send && send.isAlive()) {
						send.interrupt();
					}
				} catch (Exception e) {
					Log.e(TAG, "close: close send thead error " + e.getClass().toString());
				} finally {
					send = null;
				}
					
				if(null != rec && rec.isAlive()) {
					try {
						// Shutting the input makes the receiver's blocking read return end of
						// stream, so the join below ends.
						socket.shutdownInput();//关闭输入流中断阻塞
						rec.join();
					} catch (InterruptedException e) {
						Log.e(TAG, "close: close recv thread error: InterruptedException");
					} finally {
						rec = null;
					}
				}
				
				try {
					if (dout != null) {
						dout.close();
					}
				} catch (Exception e) {
					Log.e(TAG, "close: close dout error " + e.getClass().toString());
				} finally {
					dout = null;
				}
				
				try {
					if (din != null) {
						din.close();
					}
				} catch (Exception e) {
					Log.e(TAG, "close: close din error " + e.getClass().toString());
				} finally {
					din = null;
				}
				
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (Exception e) {
					Log.e(TAG, "close: close socket error " + e.getClass().toString());
				} finally {
					socket = null;
				}
			}
			requestQueue.clear();//清除未通讯的请求队列命令
		} catch (Exception e) {
			Log.e(TAG, "close: " + e.getClass().toString());
		}
	}

	/**
	 * Returns true only if a reply set bResult within mnWaitTime ms, 10000 by default; a timeout
	 * or an interrupt returns false.
	 */
	public boolean waitCmd(final short cmd) {
		try {
			bResult = false;
			curCmd = cmd;
			synchronized(cmdLock) {
				// A reply that came before this wait has already set bResult and sent its notify.
				if (!bResult) {
					cmdLock.wait(mnWaitTime);
				}
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "waitCmd: " + e.getClass().toString());
		}
		return bResult;
	}

	/**
	 * The default consumes nothing and returns 0, discarding the buffered bytes; subclasses return
	 * the count of leftover bytes they moved to index 0.
	 */
	protected int netRecv(final byte[] byReadBuf, final int nReadLen) {
		return 0;
	}
	
	private class Conn implements Runnable {
		@Override
		public void run() {
			// The loop body runs at most once: success sets STATE_CONNECT_SUCCESS and any failure
			// breaks with STATE_CONNECT_FAILED.
			while(state != STATE_CLOSE && state != STATE_CONNECT_SUCCESS) {
				try {
					socket = new Socket(); // 初始化一个没有连接的套接字对象
					SocketAddress socketAddress = new InetSocketAddress(strIP, nConnPort); // 初始化socket地址
					socket.connect(socketAddress, nConnTimeOut); // 连接初始化好的socket地址
					// Reads then time out after 6 s, which the receiver treats as an idle link
					// rather than an error.
					socket.setSoTimeout(SOCKET_READ_TIMEOUT); //设置读取超时
					nLocalPort = socket.getLocalPort();
					//connect succeed
					state = STATE_CONNECT_SUCCESS; 

					 // 创建连接成功的时候开始创建写和接收的流
					try {
						dout = new DataOutputStream(socket.getOutputStream());
						din = new DataInputStream(socket.getInputStream());
					} catch (IOException e) {
						Log.e(TAG, "Conn: IOException");
						state = STATE_CONNECT_FAILED;
						dout = null;
						din = null;
						break;
					}
					send = new Thread(new Send());
					rec = new Thread(new Rec());
					// 线程的开始
					send.start();
					rec.start();
				} catch (Exception e) {
					//connect failed
					Log.e(TAG, "Conn: " + e.getClass().toString());
					state = STATE_CONNECT_FAILED; 
					break;
				}
			}
			Log.d(TAG, "conn thread end!");
		}
	}

	private class Send implements Runnable {
		@Override
		public void run() {
			// Exceptions from a write are logged and the loop retries while the state is still
			// connected; close notifies sendLock so a waiting sender wakes and sees the new state.
			while(state == STATE_CONNECT_SUCCESS && dout != null) {
				try {
					for (;;) {
						final CPacket item = requestQueue.poll();
						if (item == null)
							break;
						Log.d(TAG, CNetClient.this + "send Data to host");
						dout.write(item.getPacket());  // 把底层字节流写入到socket里
						dout.flush();
					}
					synchronized (sendLock) {
						// A packet queued after the poll above notified before this wait, so it is sent now.
						if (requestQueue.isEmpty()) {
							sendLock.wait();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, CNetClient.this + "Send: "+ e.getClass().toString());
				}
			}
		}
	}
	private class Rec implements Runnable {
		@Override
		public void run() {
			final byte[] byReadBuf = new byte[mnRecvBufferLen];
			int nDataLen = 0;
			int nReadLen = 0;
			while(state == STATE_CONNECT_SUCCESS && din != null && !socket.isInputShutdown()) {
				// A negative leftover count from netRecv is treated as an empty buffer.
				if(nDataLen < 0) {
					nDataLen = 0;
				}
				try {
					// Reads append after the nDataLen leftover bytes; when the buffer is full the
					// requested length is 0, the read returns 0 and the thread sleeps 10 ms.
					nReadLen = din.read(byReadBuf, nDataLen, mnRecvBufferLen-nDataLen);
					Log.d(TAG, CNetClient.this + "  recv data length is " + nReadLen);
				} catch (IOException e) {
					Log.e(TAG, CNetClient.this + "Rec: recive thread catch error " + e.getClass().toString() +", read length is " + nReadLen);
					// A read timeout only means a quiet link; any other error ends the link, as -1 does.
					if (e instanceof SocketTimeoutException) {
						continue;
					}
					break;
				}
				if(nReadLen == -1) {
					Log.e(TAG, CNetClient.this + "stop recv, recv result is " + nReadLen);
					break;
				}
				if(nReadLen > 0) {
					lastConnTime = System.currentTimeMillis();
					// The total of old and new bytes goes to netRecv, whose return becomes the new
					// leftover count.
					nDataLen = netRecv(byReadBuf, nDataLen + nReadLen);
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			Log.d(TAG, this + "  recv thread end");
		}
	}
}
