// Stand-in: data classes of the local cloud replacement (com.belsalin.ydtsdk) nested as the app names them.
package com.belsalin.ydtsdk;

public class ParamClass {
    public static class YdtVersionInfo {
        public int nErrorCode;
        public String versionCode = "";
        public String downloadUrl = "";
        public String versionDescription = "";
        public String checkCode = "";
    }
}
