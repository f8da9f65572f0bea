package com.renvevio.shuhanjap;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Takes the game's part: keeps every message the activity sends it. */
@Implements(JniHelperMT.class)
public class ShadowJniHelperMT {
    static final List<String> sent = new ArrayList<String>();

    @Implementation
    protected static void SendInfo(String msg) {
        sent.add(msg);
    }
}
