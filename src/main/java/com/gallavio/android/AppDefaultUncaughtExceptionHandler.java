/*
 * Replaces the process-wide default uncaught-exception handler with one that logs the crash along
 * with heap and native memory figures. When a configuration has been set, it also stores a dated
 * stack trace as the last crash report. It then passes the exception on to the handler that was in
 * place before. installHandler wraps the existing default handler only once, and setConfiguration
 * must be called before a crash for the report to be saved.
 */
package com.gallavio.android;

import android.os.Debug;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;

public class AppDefaultUncaughtExceptionHandler implements UncaughtExceptionHandler {

    private static final String TAG_LOG = AppDefaultUncaughtExceptionHandler.class.getSimpleName();
    
    private Configuration configuration;
    
    /**
     * Handler that was the default before installation; every crash is forwarded to it after
     * logging.
     */
    private UncaughtExceptionHandler oldHandler;

    public AppDefaultUncaughtExceptionHandler(UncaughtExceptionHandler oldHandler) {
        this.oldHandler = oldHandler;
    }
    
    /**
     * If the current default is already this type, it is returned as is, so repeated calls don't
     * wrap a handler of this type inside another one.
     */
    public static AppDefaultUncaughtExceptionHandler installHandler() {
        UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(oldHandler instanceof AppDefaultUncaughtExceptionHandler)) {
            oldHandler = new AppDefaultUncaughtExceptionHandler(oldHandler);
            Thread.setDefaultUncaughtExceptionHandler(oldHandler);
        } else {
            oldHandler = (UncaughtExceptionHandler) oldHandler;
        }
        
        return (AppDefaultUncaughtExceptionHandler) oldHandler;
    }
    
    public void uncaughtException(Thread thread, Throwable ex) {
        // Outer try keeps any failure during logging or forwarding from escaping the handler.
        try {
            Log.error(TAG_LOG, "Caught unhandled exception in thread " + thread, ex);
            Log.error(TAG_LOG, "****** MEMORY INFO ******");
            Log.error(TAG_LOG, "Heap max memory:" + Runtime.getRuntime().maxMemory());
            Log.error(TAG_LOG, "Heap total memory:" + Runtime.getRuntime().totalMemory());
            Log.error(TAG_LOG, "Heap free memory:" + Runtime.getRuntime().freeMemory());
            Log.error(TAG_LOG, "Native heap size:" + Debug.getNativeHeapSize());
            Log.error(TAG_LOG, "Native heap allocated size:" + Debug.getNativeHeapAllocatedSize());
            Log.error(TAG_LOG, "Native heap free size:" + Debug.getNativeHeapFreeSize());
            
            // Inner try ignores a failure while building or saving the report, so the exception
            // still reaches the previous handler.
            try {
                StringWriter sw = new StringWriter();
                // Report text starts with a local date line, followed by the full stack trace.
                sw.append("local date: ").append(new Date().toString()).append("\n");
                ex.printStackTrace(new PrintWriter(sw));
                // Without a configuration set through setConfiguration, the report is built but
                // not stored.
                if (configuration != null) {                    
                    configuration.setLastCrashReport(sw.toString());
                    configuration.save();
                }
            } catch (Throwable t) {
            }
            oldHandler.uncaughtException(thread, ex);
        } catch (Throwable t) {
            // Do nothing
        }
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
}
