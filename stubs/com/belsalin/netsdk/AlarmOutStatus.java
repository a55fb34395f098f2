// Stand-in: data class of the device SDK stand-in (com.belsalin.netsdk): alarm output states of a simulated device.
package com.belsalin.netsdk;

public class AlarmOutStatus {
    /** 0 when the states were read. */
    public int nErrorCode;
    /** One byte per alarm output, 1 = on. */
    public byte[] outStatus = new byte[16];
}
