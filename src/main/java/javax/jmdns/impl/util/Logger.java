/*
 * Sends log messages to Android's Log under one fixed tag; debug and trace output is written only
 * while Plugin.DEBUG is set, but info and warn always write.
 */
package javax.jmdns.impl.util;

import android.util.Log;

import com.quaronia.hki.Plugin;

public class Logger {

    public void debug(String aMsg) {
        if (Plugin.DEBUG) {
            Log.d("NHK-Plugin", aMsg);
        }
    }

    public void debug(String aMsg, Throwable e) {
        if (Plugin.DEBUG)
            Log.d("NHK-Plugin", aMsg, e);
    }

    public void info(String aMsg) {

        Log.i("NHK-Plugin", aMsg);
    }

    public void info(String aMsg, Throwable e) {

        Log.i("NHK-Plugin", aMsg, e);
    }

    public void warn(String aMsg) {

        Log.w("NHK-Plugin", aMsg);
    }

    public void warn(String aMsg, Throwable e) {

        Log.w("NHK-Plugin", aMsg, e);
    }

    /**
     * Returns false whatever Plugin.DEBUG holds.
     */
    public boolean isDebugEnabled() {

        return false;
    }

    /**
     * Writes at Android's debug level, the same as debug().
     */
    public void trace(String aMsg) {

        if (Plugin.DEBUG)
            Log.d("NHK-Plugin", aMsg);

    }

    public boolean isTraceEnabled() {
        return false;
    }
}
