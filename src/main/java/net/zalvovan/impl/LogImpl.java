/*
 * Keeps a timestamped trace log in an app-private file and builds game and platform log records
 * that are handed to LogManager. addTraceLog prefixes each entry with the time and appends it
 * through writeTraceLog, readTraceLog returns the whole file as text, and writeTraceLog with empty
 * data deletes the file. The three log methods build the same five-key map and differ only in the
 * PC sequence, the game code and whether LogManager saves the record with a context or queues it.
 * A single instance is shared through a holder class.
 */
package net.zalvovan.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.zalvovan.Configuration;
import net.zalvovan.impl.log.LogManager;

public class LogImpl {

	private final String TRACE_LOG_FILE_NAME = "traceLog";
	/**
	 * SimpleDateFormat keeps mutable state and is not thread-safe; it is only used inside the
	 * synchronized addTraceLog, so two threads never format at once.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

	/**
	 * The JVM initializes the holder class on the first getInstance call, so the instance is
	 * created lazily and exactly once without explicit locking.
	 */
	private static class LogImplHolder {
		static final LogImpl instance = new LogImpl();
	}

	public static LogImpl getInstance() {
		return LogImplHolder.instance;
	}

	private LogImpl() {
		
	}

	public synchronized void addTraceLog(String log) {
		Context context = SessionImpl.getInstance().getApplicationContext();
		// Without an application context there is no files directory, so the entry is dropped with
		// a warning.
		if (context == null) {
			android.util.Log.w("TraceLog", "context is null");
			return;
		}

		Date now = new Date();
		// Each entry starts with a blank line and the time, e.g. "msg" at 12:03:05 is appended as
		// "\n\n12:03:05 msg".
		log = "\n\n" + simpleDateFormat.format(now) + " " + log;

		writeTraceLog(context, log);
	}

	public String getCallingClassInfo() {
		// elems[0] is this method and elems[1] its direct caller, so elems[2] is the code that
		// called that caller; the result looks like " [Foo.run() : 42]".
		StackTraceElement elems[] = (new Throwable()).fillInStackTrace().getStackTrace();
		if (3 > elems.length) {
			return " [unknown]";
		}

		String className = elems[2].getClassName();
		return " [" + className.substring(className.lastIndexOf('.') + 1) + "." + elems[2].getMethodName() + "() : " + + elems[2].getLineNumber() + "]";
	}

	public String readTraceLog(Context context) {

		File file = new File(context.getFilesDir(), TRACE_LOG_FILE_NAME);
		if(!file.exists()) {
			net.zalvovan.Log.v(TRACE_LOG_FILE_NAME, TRACE_LOG_FILE_NAME + " is not exits");
			return null;
		}

		String logData = null;

		try {
			FileInputStream fis = new FileInputStream(file);
			// The buffer is sized from the file length for a single read; any exception is printed
			// and the method returns null.
			byte[] bytes = new byte[(int) file.length()];
			fis.read(bytes);
			fis.close();

			logData = new String(bytes, "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return logData;
	}
	
	/**
	 * A null logDes is replaced with an empty map so "I_LogDes" is always present; the record is
	 * saved through LogManager with the given context.
	 */
	public void savePlatformLog(Context context, int logId, int logSubId, Map<String, Object> logDes) {
		if (logDes == null) {
			logDes = new HashMap<>();
		}


		Map<String, Object> args = new HashMap<>();
		args.put("I_LogId", logId);
		args.put("I_LogDetailId", logSubId);
		args.put("I_PCSeq", "0");
		args.put("I_GameCode", "netmarbles");
		args.put("I_LogDes", logDes);

		LogManager.getInstance().saveGameLogData(context, args);
	}

	/**
	 * Uses the caller's pcSeq and the configured game code, then queues the record with
	 * addGameLogData.
	 */
	public void sendGameLog(int logId, int logSubId, String pcSeq, Map<String, Object> logDes) {
		if (logDes == null) {
			logDes = new HashMap<>();
		}
		
		Map<String, Object> args = new HashMap<>();
		args.put("I_LogId", logId);
		args.put("I_LogDetailId", logSubId);
		args.put("I_PCSeq", pcSeq);
		args.put("I_GameCode", Configuration.getGameCode());
		args.put("I_LogDes", logDes);

		LogManager.getInstance().addGameLogData(args);
	}
	
	/**
	 * Same record as savePlatformLog, with PC sequence "0" and a fixed game code, but queued
	 * without a context.
	 */
	public void sendPlatformLog(int logId, int logSubId, Map<String, Object> logDes) {
		if (logDes == null) {
			logDes = new HashMap<>();
		}

		Map<String, Object> args = new HashMap<>();
		args.put("I_LogId", logId);
		args.put("I_LogDetailId", logSubId);
		args.put("I_PCSeq", "0");
		args.put("I_GameCode", "netmarbles");
		args.put("I_LogDes", logDes);

		LogManager.getInstance().addGameLogData(args);
	}

	public void writeTraceLog(Context context, String logData) {
		File file = new File(context.getFilesDir(), TRACE_LOG_FILE_NAME);

		// A null or empty logData clears the trace log by deleting the file; otherwise the stream
		// opens in append mode.
		if (TextUtils.isEmpty(logData)) {
			if (file.exists()) {
				file.delete();
			}
			return;
		}

		try {
			FileOutputStream fos = new FileOutputStream(file, true);
			fos.write(logData.getBytes("UTF-8"));
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
