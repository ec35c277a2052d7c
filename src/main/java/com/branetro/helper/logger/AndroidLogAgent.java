package com.branetro.helper.logger;

import android.util.Log;

/**
 * A logging agent, that writes logs to Android logging system as
 * {@link Log#v(String, String, Throwable)}, {@link Log#d(String, String, Throwable)},
 * {@link Log#i(String, String, Throwable)}, {@link Log#w(String, String, Throwable)},
 * and {@link Log#e(String, String, Throwable)} as appropriate.
 */
class AndroidLogAgent implements Logger.Agent {
    @Override
    public void log(Throwable throwable, Logger.Priority priority, String tag, String msg) {
        // Each priority maps to its matching Log method. The overload that takes a throwable is
        // used only when one is given.
        switch(priority) {
            case VERBOSE:
                if(throwable == null)
                    Log.v(tag, msg);
                else
                    Log.v(tag, msg, throwable);
                break;
            case DEBUG:
                if(throwable == null)
                    Log.d(tag, msg);
                else
                    Log.d(tag, msg, throwable);
                break;
            case INFO:
                if(throwable == null)
                    Log.i(tag, msg);
                else
                    Log.i(tag, msg, throwable);
                break;
            case WARN:
                if(throwable == null)
                    Log.w(tag, msg);
                else
                    Log.w(tag, msg, throwable);
                break;
            case ERROR:
                if(throwable == null)
                    Log.e(tag, msg);
                else
                    Log.e(tag, msg , throwable);
                break;
            // Every current Priority value has its own case, so nothing reaches this branch today.
            // A new value would be dropped without output.
            default:
                break;
        }
    }
}
