/*
 * Pairs a tag name with a LogContext and routes messages: e and w print the error code and message
 * joined by " : " and then call report, while d and i only print. Subclasses add values to each
 * report by overriding makeDefaultContext, which is called afresh for every report.
 */
package com.zalvovan.logger

import com.zalvovan.Log
import net.zalvovan.impl.ZalvovanLog
import org.json.JSONObject

/**
 * A kit's logger. d and i print through the SDK log. e and w print too, and report to the log
 * server as the SDK's report log (ZalvovanLog.sendCrashReport): the level, the kit, the message,
 * the error code, the context makeDefaultContext() gives and the caller's extra values.
 */
open class Logger(private val name: String, private val logContext: LogContext) {

    open fun makeDefaultContext(): HashMap<String, Any?> = HashMap()

    fun e(message: String, errorCode: String, extra: HashMap<String, Any?>?) {
        Log.e(name, "$errorCode : $message")
        report("ERROR", message, errorCode, extra)
    }

    fun w(message: String, errorCode: String, extra: HashMap<String, Any?>?) {
        Log.w(name, "$errorCode : $message")
        report("WARNING", message, errorCode, extra)
    }

    fun d(message: String) {
        Log.d(name, message)
    }

    fun i(message: String) {
        Log.i(name, message)
    }

    private fun report(level: String, message: String, errorCode: String, extra: HashMap<String, Any?>?) {
        val report = JSONObject()
        report.put("level", level)
        report.put("kitName", logContext.kitName)
        report.put("kitVersion", logContext.kitVersion)
        report.put("message", message)
        report.put("errorCode", errorCode)
        // Keys are written in order, so a later key replaces an earlier one: a default context key
        // named message overrides the message, and extra overrides both.
        for ((key, value) in makeDefaultContext()) {
            // JSONObject.NULL keeps a null value as a JSON null; put with a plain null would drop
            // the key.
            report.put(key, value ?: JSONObject.NULL)
        }
        extra?.forEach { (key, value) -> report.put(key, value ?: JSONObject.NULL) }
        ZalvovanLog.sendCrashReport(report.toString())
    }
}
