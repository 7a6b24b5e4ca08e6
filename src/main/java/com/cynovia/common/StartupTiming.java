package com.cynovia.common;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * 콜드 스타트 구간 측정기.
 *
 * 사용:
 *   StartupTiming.mark("java.onCreate");
 *   StartupTiming.begin("java.onCreate");
 *   ...
 *   StartupTiming.end("java.onCreate");
 *
 * mark()/end() 결과는 logcat 에서 필터링해 볼 수 있다:
 *   adb logcat -s MFF_Startup:I
 */
public final class StartupTiming
{
    /**
     * Startup timing logs go straight to android.util.Log and ignore the debug flag in Log.
     */
    private static final String TAG = "MFF_Startup";
    private static final long SLOW_MS = 100;
    /**
     * Cap on buffered events; once full, each new event evicts the oldest.
     */
    private static final int MAX_EVENTS = 32;

    private static final StringBuilder marks = new StringBuilder();
    private static final HashMap<String, Long> sections = new HashMap<>();
    // 시간순으로 쌓아두는 이벤트 버퍼 (최대 MAX_EVENTS 개, 넘치면 오래된 것부터 버림)
    private static final ArrayDeque<String> events = new ArrayDeque<>();
    /**
     * Negative means not fetched yet; the process start time is read lazily on first use and then
     * cached.
     */
    private static long processStartMs = -1;
    private static boolean firstFocusMarked = false;

    private StartupTiming() {}

    /**
     * Callers hold the class lock, which keeps the lazy initialisation of processStartMs
     * single-threaded.
     */
    private static long sinceProcessStart(long nowMs)
    {
        if (processStartMs < 0)
            processStartMs = android.os.Process.getStartUptimeMillis();
        return nowMs - processStartMs;
    }

    // 프로세스 시작부터의 ms timestamp 를 모아두고 logcat 에 한 줄로 남긴다.
    public static synchronized void mark(String label)
    {
        long ms = sinceProcessStart(SystemClock.uptimeMillis());
        if (marks.length() > 0) marks.append(' ');
        // Builds a space-separated report, for example "java.onCreate=420 windowFocus.first=1310".
        marks.append(label).append('=').append(ms);
        android.util.Log.i(TAG, label + " +" + ms + "ms");
    }

    // 첫 윈도우 포커스 한 번만.
    public static synchronized void markFirstWindowFocus(boolean hasFocus)
    {
        // Only the first gain of focus is recorded; later focus changes and losses are ignored.
        if (!hasFocus || firstFocusMarked) return;
        firstFocusMarked = true;
        mark("windowFocus.first");
    }

    public static synchronized String getReport()
    {
        return marks.toString();
    }

    public static synchronized void begin(String label)
    {
        // Calling begin again with the same label overwrites the earlier start time.
        sections.put(label, SystemClock.uptimeMillis());
    }

    /**
     * Returns -1 when begin was never called for the label, or when end already consumed it.
     */
    public static long end(String label)
    {
        synchronized (StartupTiming.class) {
            Long start = sections.remove(label);
            // The entry is removed, so a second end for the same label also returns -1.
            if (start == null) return -1;
            long nowMs = SystemClock.uptimeMillis();
            long deltaMs = nowMs - start;
            // 100ms 이상 걸린 구간만 슬로우 이벤트로 남긴다.
            if (deltaMs >= SLOW_MS)
            {
                // Whole seconds since process start, for example 2350 ms becomes 2.
                long sinceStartSec = sinceProcessStart(nowMs) / 1000;
                // Produces an entry such as "load=150ms@2s".
                pushEvent(label + "=" + deltaMs + "ms@" + sinceStartSec + "s");
                android.util.Log.w(TAG, "slow " + label + " " + deltaMs + "ms");
            }
            return deltaMs;
        }
    }

    // begin/end 가 어렵거나 단순히 내부 이벤트를 찍어야 할 때 한 줄짜리 마커.
    public static synchronized void event(String label)
    {
        long sinceStartSec = sinceProcessStart(SystemClock.uptimeMillis()) / 1000;
        pushEvent(label + "@" + sinceStartSec + "s");
    }

    /**
     * Not synchronized itself; it relies on the callers already holding the class lock.
     */
    private static void pushEvent(String entry)
    {
        if (events.size() >= MAX_EVENTS)
            events.pollFirst();
        events.addLast(entry);
    }

    // 누적된 이벤트를 스페이스 구분 문자열로 묶어 반환하고 내부 버퍼를 비운다.
    public static synchronized String drainEvents()
    {
        // An empty buffer yields "" rather than null.
        if (events.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        for (String entry : events)
        {
            if (out.length() > 0) out.append(' ');
            out.append(entry);
        }
        // Draining clears the buffer, so each event is reported only once.
        events.clear();
        return out.toString();
    }
}
