/*
 * Static helpers for the SDK's server traffic. getServerResponse issues a GET and reads the body
 * as a string through InputStreamToString; getRandCode strips a fixed prefix from such a reply;
 * getValueOfKey cuts a value out from between two markers. getCheckCode and encryptPassword derive
 * the credentials sent with requests. trustAllHost changes the process-wide default TLS socket
 * factory, so it affects every later HTTPS connection, including those made here.
 */
package com.belsalin.ydtsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CommonMethod {
    private static final String TAG = "CommonMethod";
    public static final String SERVER_ADDR = "https://server.example";
    public static final String ENCRYPT_KEY = "YOUR_ENCRYPT_KEY";


    public static final int SID_LEN = 10;
    public static final int CONNECTION_TIME_OUT = 12000;


    /**
     * The URL ends in an empty cicode parameter, so callers append the code before passing it to
     * getRandCode.
     */
    public static final String RAND_CODE_URL = new String(
            "https://server.example/ci/?act=act0000&appkey=YOUR_APP_KEY&cicode=");

    /**
     * Returns null for a null path, a null reply or a reply under 12 characters; an exception from
     * getServerResponse propagates.
     */
    public static String getRandCode(String path) throws Exception {
        String strRet = null;
        if (path == null) {
            return strRet;
        }
        String retXML = getServerResponse(path);
        // A response shorter than the 12 character prefix is treated as empty.
        if (retXML == null || retXML.length() < 12) {
            return strRet;
        }
        // the response starts with a 12 character prefix
        return retXML.substring(12, retXML.length());
    }

    /**
     * Returns null for null or empty input, for any status other than 200, and when Content-Length
     * is zero; any exception is rethrown after the connection is disconnected.
     */
    public static String getServerResponse(String strURL) throws Exception {
        String strRet = null;
        if (strURL == null || strURL.equals("")) {
            return strRet;
        }
        HttpURLConnection URLConnectionObj = null;

        try {
            URL murl = null;
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(strURL);
            strURL = m.replaceAll("");
            murl = new URL(strURL);
            if (murl.getProtocol().equalsIgnoreCase("https")) {
                URLConnectionObj = (HttpsURLConnection) murl.openConnection();
            } else {
                URLConnectionObj = (HttpURLConnection) murl.openConnection();
            }
            URLConnectionObj.setConnectTimeout(CONNECTION_TIME_OUT);
            URLConnectionObj.setRequestMethod("GET");
            URLConnectionObj.setUseCaches(false);
            URLConnectionObj.setRequestProperty("Charsert", "UTF-8");
            URLConnectionObj.setDoInput(true);
            // Connecting may take up to CONNECTION_TIME_OUT (12000 ms), and each read waits up to
            // 8000 ms.
            URLConnectionObj.setReadTimeout(8 * 1000); // milliseconds
            URLConnectionObj.connect();

            int nResullt = URLConnectionObj.getResponseCode();
            if (HttpURLConnection.HTTP_OK == nResullt) {
                int retContentLen = URLConnectionObj.getContentLength();
                // A body is read unless the server sends a Content-Length of zero; -1 means the
                // length is unknown, as with chunked replies.
                if (retContentLen != 0) {
                    InputStream inputstream = URLConnectionObj.getInputStream();
                    strRet = InputStreamToString(inputstream);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (URLConnectionObj != null) {
                URLConnectionObj.disconnect();
                URLConnectionObj = null;
            }
        }
        return strRet;
    }

    /**
     * Captured once at class load, so later changes to the default verifier do not affect it.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Despite its name, this delegates every check to the platform's default hostname verifier.
     */
    public final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
        }
    };

    /**
     * Reads one byte at a time until end of stream, then decodes all bytes with the platform
     * default charset; a read failure is logged and rethrown unchecked.
     */
    private static String InputStreamToString(InputStream inputStream) {
        String strResult = null;
        int nRet = 0;
        ByteArrayOutputStream mbaos = null;
        try {
            mbaos = new ByteArrayOutputStream();

            do {
                nRet = inputStream.read();
                if (-1 != nRet) {
                    mbaos.write(nRet);
                }
            } while (-1 != nRet);
            strResult = mbaos.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("XMLParse", e.getClass().getName());
            throw new RuntimeException(e);
        }
        return strResult;
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise returns the
     * active network's availability.
     */
    public static boolean isNetworkConnected(Context context) {

        if (context != null) {
            ConnectivityManager mConnectivityManager=(ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;

    }

    /**
     * Despite its name, this uses the platform default trust managers: init with a null KeyStore
     * loads the system trust store. Any failure is only printed, leaving the previous default
     * factory in place.
     */
    public static void trustAllHost() {
        // Install the platform's default trust managers
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the first occurrence of each marker: for "<a>5</a>" with "<a>" and "</a>", startIndex 0
     * plus 3 gives 3 and endIndex is 4, so the result is "5". It returns null if an argument is
     * null or either marker is absent, and substring throws if endKey first occurs before the end
     * of startkey.
     */
    public static String getValueOfKey(String xmlRet, String startkey, String endKey) {
        int startIndex;
        int endIndex;

        String result = null;

        if (xmlRet == null || startkey == null || endKey == null) {
            return result;
        }

        if (!(xmlRet.contains(startkey) && xmlRet.contains(endKey))) {
            return result;
        }

        startIndex = xmlRet.indexOf(startkey);
        endIndex = xmlRet.indexOf(endKey);

        result = xmlRet.substring(startIndex + startkey.length(), endIndex);

        return result;
    }

    /**
     * Result is lowercase(getMD5ofStr(lowercase(getMD5ofStr(encryptKey)) + randCode)); both values
     * are lowercased, so the outcome does not depend on the case getMD5ofStr returns.
     */
    public static String getCheckCode(String randCode, String encryptKey) {
        MD5Tools md5Tools = new MD5Tools();
        String strTmp = md5Tools.getMD5ofStr(encryptKey);
        strTmp = strTmp.toLowerCase();
        strTmp += randCode;
        strTmp = md5Tools.getMD5ofStr(strTmp);

        return strTmp.toLowerCase();
    }

    /**
     * Encrypts with a fixed RSA public key (exponent 65537) and PKCS#1 v1.5 padding, so the input
     * may be at most the key length in bytes minus 11. Any failure, including a null psw, is
     * printed and yields null.
     */
    public static String encryptPassword(String psw) {
        String base64Password = null;
        try {
            String rsaExponent = "65537";
            String rsaModulus =
                    "151457486836674393493655402191617113852497376935631904085510712425843296304881012252944258143932574249947915799615842979849512605998448615177810686641321546068582034740117229423986191711724700963621887968663729335146966419985882301234027653310076225425800778802654183823616025291205327323161541371956921442811";

            BigInteger modulus = new BigInteger(rsaModulus);
            BigInteger exponent = new BigInteger(rsaExponent);
            KeyFactory keyFac = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, exponent);
            RSAPublicKey vPubKey = (RSAPublicKey) keyFac.generatePublic(pubKeySpec);

            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, vPubKey);

            // getBytes uses the platform default charset.
            byte[] encryptedKey = cipher.doFinal(psw.getBytes());

            // Base64.DEFAULT inserts line breaks into the encoded output.
            base64Password = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64Password;
    }

    /**
     * Looks up msgID as a string resource and shows it centred on screen for Toast.LENGTH_LONG.
     */
    public static void toast(Context context, int msgID, int mode) {
        String strMsg = context.getResources().getString(msgID);
        Toast toast = Toast.makeText(context, strMsg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


}
