/*
 * Stand-in for the game engine's bridge to game script (com.netease.neox.NativeInterface), which cannot be had.
 * In the engine NativeCallGameCallback forwards the event to native game code; here it logs the call and hands it
 * to the listener that the engine host (an example or a test) sets.
 */
package com.netease.neox;

import android.util.Log;

public class NativeInterface {
    public interface GameCallbackListener {
        void onGameCallback(String event, String payload);
    }

    private static GameCallbackListener listener;

    public static void setGameCallbackListener(GameCallbackListener l) {
        listener = l;
    }

    public static void NativeCallGameCallback(String event, String payload) {
        Log.i("NativeInterface", event + ": " + payload);
        if (listener != null) {
            listener.onGameCallback(event, payload);
        }
    }
}
