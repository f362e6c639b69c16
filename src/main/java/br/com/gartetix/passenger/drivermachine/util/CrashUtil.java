package br.com.gartetix.passenger.drivermachine.util;

import android.util.Log;

/**
 * Registro de erros e mensagens de diagnóstico.
 */
public class CrashUtil {

    private static final String TAG = "CrashUtil";

    public static void log(String msg) {
        Log.w(TAG, msg);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, e.getMessage(), e);
    }
}
