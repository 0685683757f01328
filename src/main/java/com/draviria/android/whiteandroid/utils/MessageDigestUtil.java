package com.draviria.android.whiteandroid.utils;

import java.security.MessageDigest;

public class MessageDigestUtil {

    public static String md5(String str) {
        String resultstring = "";
        try {
            byte[] byteArray = str.getBytes("UTF8");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteArray);
            resultstring = convertToHexString(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns an empty string if hashing fails.
        return resultstring;
    }

    static String convertToHexString(byte[] data) {
        StringBuffer strBuffer = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
            // "ffffffff"; a byte below 16 keeps its leading zero, so byte 10 becomes "0a".
            strBuffer.append(String.format("%02x", 0xFF & data[i]));
        }
        return strBuffer.toString();
    }
}
