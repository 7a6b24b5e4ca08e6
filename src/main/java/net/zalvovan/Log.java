/*
 * Every public method reduces to one call to write, which makes two separate choices: whether to
 * print to the platform log, and whether to append to the trace. Each public method reads
 * useTraceLog once, and when it is on it also takes the caller info right there. Printing is
 * decided for each line by isLogOn, from the session's context and the configuration singleton. A
 * line can therefore be traced while printing is off, and the reverse.
 */
package net.zalvovan;

import java.util.Map;

import net.zalvovan.impl.ConfigurationImpl;
import net.zalvovan.impl.LogImpl;
import net.zalvovan.impl.SessionImpl;

/**
 * The SDK's log. A line is printed through android.util.Log only while the configuration's useLog
 * is on. While useTraceLog is on, each line is also appended to LogImpl's trace log together with
 * the class, method and line that logged it. A null message is logged as "null".
 */
public class Log {
    /**
     * API_TAG groups the APICalled, APIReturn and APICallback lines; HTTP_TAG groups the three
     * Http lines.
     */
    private static final String API_TAG = "ZalvovanS.API";
    private static final String HTTP_TAG = "ZalvovanS.HTTP";

    /**
     * Set by the dynamic configuration ("useTraceLog=true"); the trace is read back through the
     * content provider.
     */
    public static volatile boolean useTraceLog = false;

    /**
     * Debug level. Like v, i, w and e, it only chooses the priority and hands the rest to write.
     */
    public static void d(String tag, String msg) {
        write(android.util.Log.DEBUG, tag, msg, useTraceLog ? LogImpl.getInstance().getCallingClassInfo() : null);
    }

    public static void v(String tag, String msg) {
        write(android.util.Log.VERBOSE, tag, msg, useTraceLog ? LogImpl.getInstance().getCallingClassInfo() : null);
    }

    public static void i(String tag, String msg) {
        write(android.util.Log.INFO, tag, msg, useTraceLog ? LogImpl.getInstance().getCallingClassInfo() : null);
    }

    public static void w(String tag, String msg) {
        write(android.util.Log.WARN, tag, msg, useTraceLog ? LogImpl.getInstance().getCallingClassInfo() : null);
    }

    public static void e(String tag, String msg) {
        write(android.util.Log.ERROR, tag, msg, useTraceLog ? LogImpl.getInstance().getCallingClassInfo() : null);
    }

    /**
     * A public API was entered; params lists its arguments.
     */
    public static void APICalled(String api, String params) {
        write(android.util.Log.INFO, API_TAG, "Called " + api + "\n" + params,
                useTraceLog ? LogImpl.getInstance().getCallingClassInfo() : null);
    }

    /**
     * A public API returned a value at once.
     */
    public static void APIReturn(String api, String ret) {
        write(android.util.Log.INFO, API_TAG, "Return " + api + "\n" + ret,
                useTraceLog ? LogImpl.getInstance().getCallingClassInfo() : null);
    }

    /**
     * A public API answered its listener.
     */
    public static void APICallback(String api, String params) {
        write(android.util.Log.INFO, API_TAG, "Callback " + api + "\n" + params,
                useTraceLog ? LogImpl.getInstance().getCallingClassInfo() : null);
    }

    /**
     * A request was sent. params is the form map, the JSON body, the raw body or null.
     */
    public static void HttpStart(int id, String method, String url, Map<String, String> headers, Object params) {
        // A byte[] body is logged only by its length, so a 1024-byte upload shows as "byte[1024]".
        // Anything else goes through String.valueOf: a null params shows "null" and a map prints
        // its entries.
        String body = (params instanceof byte[]) ? "byte[" + ((byte[]) params).length + "]" : String.valueOf(params);
        // The int id appears in the Start line and in the Success or Fail line, so a request's
        // lines can be paired.
        write(android.util.Log.DEBUG, HTTP_TAG, "Start " + id + " " + method + " " + url + "\nheaders : " + headers + "\nparams : " + body,
                useTraceLog ? LogImpl.getInstance().getCallingClassInfo() : null);
    }

    public static void HttpEndSuccess(int id, String method, String url, String body) {
        write(android.util.Log.DEBUG, HTTP_TAG, "Success " + id + " " + method + " " + url + "\n" + body,
                useTraceLog ? LogImpl.getInstance().getCallingClassInfo() : null);
    }

    public static void HttpEndFail(int id, String method, String url, String err) {
        // Failures are written at WARN, one level above the DEBUG start and success lines.
        write(android.util.Log.WARN, HTTP_TAG, "Fail " + id + " " + method + " " + url + "\n" + err,
                useTraceLog ? LogImpl.getInstance().getCallingClassInfo() : null);
    }

    /**
     * callingClassInfo is taken in the public method itself, because LogImpl reports the frame two
     * above its own; it is null when the line is not traced.
     */
    private static void write(int priority, String tag, String msg, String callingClassInfo) {
        // Printing and tracing are checked independently, so a traced line is still recorded while
        // useLog is off.
        if (isLogOn()) {
            android.util.Log.println(priority, tag, String.valueOf(msg));
        }
        if (callingClassInfo != null) {
            // Concatenation turns a null msg into "null" here as well, and callingClassInfo is
            // appended with no separator.
            LogImpl.getInstance().addTraceLog(tag + " : " + msg + callingClassInfo);
        }
    }

    /**
     * ConfigurationImpl takes its context and reads nmconfiguration.xml once, when it is first
     * built, so a log line must not be what builds it before the session's activity or
     * Configuration's context is there. While it is being built its constructor logs, and on that
     * thread getInstance() still returns null: nothing is printed then.
     */
    private static boolean isLogOn() {
        // This check comes first, so ConfigurationImpl.getInstance is never reached before a
        // context exists.
        if (SessionImpl.getInstance().getApplicationContext() == null) {
            return false;
        }
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        // A null instance, as happens during the configuration's own construction, counts as
        // logging off.
        return configurationImpl != null && configurationImpl.getUseLog();
    }
}
