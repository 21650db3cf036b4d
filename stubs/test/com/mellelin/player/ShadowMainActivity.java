// Stand-in for libulook, the native player engine and renderer, which is not rebuilt here: a
// Robolectric shadow of MainActivity's native methods that records what the app hands the engine
// and, acting as the engine, posts its events back through postEventFromNative.
package com.mellelin.player;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    /** Every call in order: the method's name, then its arguments. */
    public final List<List<Object>> calls = new ArrayList<>();
    /** What nativeSendKey answers; 1 consumes the key. */
    public int keyResult = 0;
    /** What nativeOnFresh answers; a negative value asks the app to end. */
    public int freshResult = 0;
    /** The engine's current link, which nativeGetString(0) answers. */
    public String link = "";
    private Object weakActivity;

    /** Posts an engine event to the activity that nativeSetView handed over. */
    public void post(int msg, int arg1, int arg2, int arg3, Object obj) {
        MainActivity.postEventFromNative(weakActivity, msg, arg1, arg2, arg3, obj);
    }

    private void record(Object... call) {
        List<Object> entry = Arrays.asList(call);
        calls.add(entry);
        Log.i("ulook", entry.toString());
    }

    @Implementation
    protected int nativeSetView(Object weakActivity, Object surface, Object viewSurface, String sdcardPath,
            int width, int height, int device) {
        this.weakActivity = weakActivity;
        record("nativeSetView", weakActivity, surface, viewSurface, sdcardPath, width, height, device);
        return 0;
    }

    @Implementation
    protected int nativeDestory(int flag) {
        record("nativeDestory", flag);
        return 0;
    }

    @Implementation
    protected int nativeSendKey(int nCode, int nAction, long lTime, int lFlag, int rep) {
        record("nativeSendKey", nCode, nAction, lTime, lFlag, rep);
        return keyResult;
    }

    @Implementation
    protected int nativeSendMsg(int nCode, int nPar1, int nPar2, int nFlag, int rep) {
        record("nativeSendMsg", nCode, nPar1, nPar2, nFlag, rep);
        return 0;
    }

    @Implementation
    protected int nativeOnFresh(int nFlag) {
        record("nativeOnFresh", nFlag);
        return freshResult;
    }

    @Implementation
    protected int nativeOnScale(float mFocusX, float mFocusY, float mScaleFactor, int status) {
        record("nativeOnScale", mFocusX, mFocusY, mScaleFactor, status);
        return 0;
    }

    @Implementation
    protected int nativeOnPaste(String sPaste) {
        record("nativeOnPaste", sPaste);
        return 0;
    }

    @Implementation
    protected int nativeSetParam(int flag, int nParam1, long lParam2, Object sParam3) {
        record("nativeSetParam", flag, nParam1, lParam2, sParam3);
        return 1;
    }

    @Implementation
    protected String nativeGetString(int flag) {
        record("nativeGetString", flag);
        return link;
    }
}
