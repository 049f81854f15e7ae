/*
 * Produces a 32-character lowercase hex identifier from an MD5 hash. Guid joins the local host's
 * InetAddress text, the current millisecond time and a random long with colons, then digests them.
 * It splits the 16 digest bytes into one int, two shorts and eight single bytes and renders each
 * through the matching toHex overload. Each overload left-pads with zeros to the width of its
 * type, so the pieces always add up to the same length.
 */
package com.syrofen.jgdb.oracle.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Simple class for generating a GUID String (Globally Unique Identifier)
 * from an MD5 hash of the local host, the current time and a random number.
 */
public class GuidGen {

    /**
     * Created once when the class loads and shared by every call to Guid, so each identifier draws
     * the next value from the same generator.
     */
    private static SecureRandom prng = new SecureRandom();

    private final static int DEFAULT_CAPACITY = 100;

    public final static String Guid() {
        MessageDigest md5 = null;
        StringBuffer sbValueBeforeMD5 = new StringBuffer();

        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Error: " + e.getMessage());
        }

        try {
            InetAddress id = InetAddress.getLocalHost();

            long time = System.currentTimeMillis();

            long rand = 0;

            rand = prng.nextLong();

            sbValueBeforeMD5.append(id.toString());
            sbValueBeforeMD5.append(":");
            sbValueBeforeMD5.append(Long.toString(time));
            sbValueBeforeMD5.append(":");
            sbValueBeforeMD5.append(Long.toString(rand));

            String valueBeforeMD5 = sbValueBeforeMD5.toString();
            // String.getBytes without a charset uses the platform default encoding, so the same
            // host text can hash differently on machines configured differently.
            md5.update(valueBeforeMD5.getBytes());

            // MD5 always yields 16 bytes, which is exactly what indexes 0 to 15 below consume.
            byte[] array = md5.digest();
            
            // c1
            int rInt = (((int)array[0]) << 24) +
                (((int)array[1]) << 16 & 0x00FF0000) +
                (((int)array[2]) << 8 & 0x0000FF00) +
                (((int)array[3]) & 0x000000FF);
            
            int r = 0;
            // c2
            r = ((int)array[4]) << 8 | (((int)array[5]) & 0x000000FF);
            // Casting to short keeps only the low 16 bits, which drops the sign extension of a
            // negative array[4] shifted left by 8. array[5] is masked because its own sign bits
            // would otherwise set the high byte through the OR.
            short rShort1 = (short)r;
            // c3
            r = ((int)array[6]) << 8 | (((int)array[7]) & 0x000000FF);
            short rShort2 = (short)r;

            // c4
            byte c4 = array[8];
            // c5
            byte c5 = array[9];
            // c6
            byte c6 = array[10];
            // c7
            byte c7 = array[11];
            // c8
            byte c8 = array[12];
            // c9
            byte c9 = array[13];
            // c10
            byte c10 = array[14];
            // c11
            byte c11 = array[15];
            
            // Widths are 8 + 4 + 4 + 8 × 2 = 32 hex digits, with no separators.
            return toHex(rInt) 
             + toHex(rShort1) + toHex(rShort2) + toHex(c4)
             + toHex(c5) + toHex(c6) + toHex(c7) + toHex(c8)
             + toHex(c9) + toHex(c10) + toHex(c11);
            
        } catch (UnknownHostException e) {
            throw new RuntimeException("Error: " + e.getMessage());
        }

    }
    
    /**
     * A negative int already prints as 8 digits in two's complement; smaller values are padded, so
     * 0xABCD gives abcd and then 0000abcd.
     */
    private final static String toHex(int i) {
        StringBuffer t = new StringBuffer(Integer.toHexString(i));
        
        while (t.length() < (2 * 4)) {
                t.insert(0, "0");
        }
        return t.toString();
    }

    /**
     * Masking with 0xFFFF stops a negative short from widening to eight digits: (short)0x8001
     * gives 8001, not ffff8001.
     */
    private final static String toHex(short i) {
        StringBuffer t = new StringBuffer(Integer.toHexString(i & 0xFFFF));
        
        while (t.length() < (2 * 2)) {
                t.insert(0, "0");
        }
        return t.toString();
    }

    /**
     * The same masking for a byte makes -1 come out as ff and 5 as 05.
     */
    private final static String toHex(byte i) {
        StringBuffer t = new StringBuffer(Integer.toHexString(i & 0x00FF));
        
        while (t.length() < (2 * 1)) {
                t.insert(0, "0");
        }
        return t.toString();
    }    
}
