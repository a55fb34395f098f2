// Stand-in: data class of the local cloud replacement (com.belsalin.ydtsdk), fields as the app reads them.
package com.belsalin.ydtsdk;

public class AlarmUploadResultInfo {
    public int nErrorCode;
    public String downloadUrl = "";
}
