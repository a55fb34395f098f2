/*
 * Declares the operations of a packet-sending socket: a caller takes a byte buffer from
 * requestBuffer, fills it, and hands it back through commitBuffer, while other methods set
 * addressing, stream identity, timing and an output stream.
 */
package net.majorkernelpanic.streaming.rtp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

public interface AbstractSocket {

	public byte[] requestBuffer() throws InterruptedException;

	public void commitBuffer() throws IOException;

	/**
	 * Same as commitBuffer, but also passes how many bytes of the buffer were filled.
	 */
	public void commitBuffer(int length) throws IOException;

	public void setSSRC(int ssrc);

	public int getSSRC();

	public void setTimeToLive(int ttl) throws IOException;

	public void setOutputStream( OutputStream outputStream, byte channelIdentifier );

	public int[] getLocalPorts();

	// Marks the next packet to be sent
	public void markNextPacket();
	
	public void sendFrame(byte[] data, int length, long timestamp, int frequency);

	public void updateTimestamp(long ts);

	public long getBitrate();
	
	// Sets the destination address and the RTP and RTCP ports
	public void setDestination(InetAddress dest, int dport, int rtcpPort);

	public void setClockFrequency(long clock);

	public void setCacheSize(long cacheSize); 
	
	public int getRefers();

}
