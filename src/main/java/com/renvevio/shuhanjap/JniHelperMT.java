package com.renvevio.shuhanjap;

/** The JNI bridge by which the activity answers the game's native code (libcocos2dcpp). */
public class JniHelperMT {
    public static native void SendInfo(String msg);
}
