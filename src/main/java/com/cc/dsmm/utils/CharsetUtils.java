/*
 * Guesses the character set of a file or stream with jchardet's nsDetector, feeding it 1 KB
 * chunks. The detector reports a confident match through an observer callback, which writes into
 * the static found and encoding fields that the detection routine then reads. All calls share
 * these two fields, so each run resets found first. Pure ASCII input returns "ASCII"; otherwise
 * the result is the notified charset, else the detector's first probable charset, else null.
 */
package com.cc.dsmm.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

/**
 * 文件编码识别工具
 * 说明：基于 jchardet 的 nsDetector
 */
public class CharsetUtils {
    /**
     * Written by the observers during detection and read right after it, so one detection's result
     * lives here until the next call.
     */
    static private boolean found = false;
    static private String encoding = "UTF-8";

    static class EncodingObserver implements nsICharsetDetectionObserver {
        public void Notify(String charset) {
            found = true;
            encoding = charset;            
        }
    }

    public static String guestFileEncoding(File file) throws FileNotFoundException, IOException {
        return guestFileEncoding(file, new nsDetector());
    }

    /**
     * lang is passed straight to the nsDetector constructor and selects its language setting.
     */
    public static String guestFileEncoding(File file, int lang) throws FileNotFoundException, IOException {
        return guestFileEncoding(file, new nsDetector(lang));
    }
    
    public static String guestFileEncoding(String fileName) throws FileNotFoundException, IOException {
        return guestFileEncoding(new File(fileName));
    }

    public static String guestFileEncoding(String fileName, int lang) throws FileNotFoundException, IOException {
        return guestFileEncoding(new File(fileName), lang);
    }

    private static String guestFileEncoding(File file, nsDetector det) throws FileNotFoundException, IOException {
        // Set an observer...
        // The Notify() will be called when a matching charset is found.
        found = false;
        det.Init(new EncodingObserver());
        BufferedInputStream imp = new BufferedInputStream(new FileInputStream(file));
        byte[] buf = new byte[1024];
        int len;
        boolean done = false;
        // isAscii stays true only while every chunk so far is pure ASCII. After the first
        // non-ASCII chunk, chunks go to DoIt until it returns true, and later chunks are still
        // read but ignored.
        boolean isAscii = true;
        try {
            while ((len = imp.read(buf,0,buf.length)) != -1) {
                // Check if the stream is only ascii.
                if (isAscii)
                    isAscii = det.isAscii(buf,len);
                // DoIt if non-ascii and not done yet.
                if (!isAscii && !done)
                    done = det.DoIt(buf,len, false);
            }
        } finally {
            imp.close();
        }
        // DataEnd tells the detector the input is over, which may still trigger Notify.
        det.DataEnd();
        // ASCII wins over any notification. An empty file never enters the loop, so it too returns
        // "ASCII".
        if (isAscii) {
            encoding = "ASCII";
            found = true;
        }

        if (!found) {
            // With no confident match, the detector's first candidate is used, and null is
            // returned when it has none.
            String prob[] = det.getProbableCharsets();
            if (prob.length > 0) {
                // Use the first probable charset.
                encoding = prob[0];
            } else {
                return null;
            }
        }
        return encoding;
    }
    
    /**
     * Identical to EncodingObserver; it sets the same shared fields.
     */
    static class StreamEncodingObserver implements nsICharsetDetectionObserver {
        public void Notify(String charset) {
            found = true;
            encoding = charset;            
        }
    }
    
    /**
     * The caller's stream is read to its end and is not closed here.
     */
    public static String guestFileEncoding(InputStream is) throws IOException {
        return guestFileEncoding(is, new nsDetector());        
    }
    private static String guestFileEncoding(InputStream is, nsDetector det) throws IOException {
        found = false;
        det.Init(new StreamEncodingObserver());
        BufferedInputStream imp = new BufferedInputStream(is);
        byte[] buf = new byte[1024];
        int len;
        boolean done = false;
        boolean isAscii = true;
        while ((len = imp.read(buf,0,buf.length)) != -1) {
            // Check if the stream is only ascii.
            if (isAscii)
                isAscii = det.isAscii(buf,len);
            // DoIt if non-ascii and not done yet.
            if (!isAscii && !done)
                done = det.DoIt(buf,len, false);
        }
        det.DataEnd();
        if (isAscii) {
            encoding = "ASCII";
            found = true;
        }

        if (!found) {
            String prob[] = det.getProbableCharsets();
            if (prob.length > 0) {
                // Use the first probable charset.
                encoding = prob[0];
            } else {
                return null;
            }
        }
        return encoding;
    }

}
