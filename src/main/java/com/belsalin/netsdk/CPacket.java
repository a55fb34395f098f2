/*
 * Holds one outgoing request: a unique id from the shared counter, assigned at construction, and a
 * copy of its bytes.
 */
package com.belsalin.netsdk;

public class CPacket {

	private int id = CAtomicIntegerUtil.getIncrementID(); // 请求编号
    private byte[] data = null;
    
    public int getId() {
    	return id;
    }
    public void pack(final String txt){
    	data = txt.getBytes();
    }
    
    public void pack(final byte[] valArr, final int len) {
    	// A non-positive length leaves data unchanged, which is null on a new packet.
    	if (len > 0) {
			data = new byte[len];
			System.arraycopy(valArr, 0, data, 0, len);
    	}
    }
    
    public byte[] getPacket(){
    	return data;
    }
}
