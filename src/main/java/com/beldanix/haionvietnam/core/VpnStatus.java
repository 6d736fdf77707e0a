/*
 * Holds the process-wide VPN state and an in-memory log in static fields, and passes both on to
 * registered listeners. updateStateString overwrites the four last-state fields and then calls
 * every state listener. A state listener hears the stored state as soon as it registers, so it
 * never waits for the next change. logMessage appends each entry to logbuffer and then calls the
 * log listeners. getlogbuffer returns the entries written so far as a copied array.
 */
package com.beldanix.haionvietnam.core;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

// VPN 상태와 로그를 한 곳에서 관리
public class VpnStatus {
    /**
     * Guarded by the class lock: every access shown is in a synchronized static method or a
     * synchronized (VpnStatus.class) block.
     */
    private static final List<LogItem> logbuffer = new ArrayList<>();
    /**
     * Copy-on-write lists let a listener add or remove listeners from inside a callback without
     * breaking the loop that is calling it.
     */
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();

    /**
     * The last state, kept so that a late listener can be brought up to date; a null message is
     * stored as "".
     */
    private static String mLaststate = "NOPROCESS";
    private static String mLaststatemsg = "";
    private static int mLastStateresid = 0;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    public static class LogItem {
        private final long logtime = System.currentTimeMillis();
        private final String level;
        private final String message;

        LogItem(String level, String message) {
            this.level = level;
            this.message = message;
        }

        @Override
        public String toString() {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // The time uses the default time zone, and the fields are joined by single spaces,
            // which lets tests match entries with endsWith(" W ...").
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(logtime)) + " " + level + " " + message;
        }
    }

    /**
     * The new listener hears the current state at once.
     */
    public static synchronized void addStateListener(StateListener sl) {
        // Duplicates are ignored, so registering a listener again neither doubles its callbacks
        // nor replays the state a second time.
        if (!stateListeners.contains(sl)) {
            stateListeners.add(sl);
            sl.updateState(mLaststate, mLaststatemsg, mLastStateresid, mLastLevel);
        }
    }

    public static void removeStateListener(StateListener sl) {
        stateListeners.remove(sl);
    }

    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        mLaststate = state;
        mLaststatemsg = msg == null ? "" : msg;
        mLastStateresid = resid;
        mLastLevel = level;
        // Listeners run while the class lock is held, so a slow listener also delays log appends
        // and state updates on other threads.
        for (StateListener sl : stateListeners)
            sl.updateState(mLaststate, mLaststatemsg, resid, level);
    }

    /**
     * The last state and the non-empty fields of its message, for example "ASSIGN_IP: 10.8.0.6".
     */
    public static String getLastCleanLogMessage(Context c) {
        String message = mLaststatemsg.replaceAll(",+", ", ").replaceAll("^[, ]+|[, ]+$", "");
        return message.isEmpty() ? mLaststate : mLaststate + ": " + message;
    }

    public static void addLogListener(LogListener ll) {
        // Unlike addStateListener there is no duplicate check, so a listener added twice hears
        // each entry twice; it gets no replay of earlier entries, which getlogbuffer provides
        // instead.
        logListeners.add(ll);
    }

    public static void removeLogListener(LogListener ll) {
        logListeners.remove(ll);
    }

    public static synchronized LogItem[] getlogbuffer() {
        return logbuffer.toArray(new LogItem[0]);
    }

    public static void logWarning(String message) {
        logMessage("W", message);
    }

    /**
     * Adds an entry with its time and level (the engine's flag: I, W, N, D...) and tells the log
     * listeners.
     */
    public static void logMessage(String level, String message) {
        // The timestamp is taken here, before the lock, so entries from racing threads can sit in
        // the buffer slightly out of time order. Listeners are called after the lock is released,
        // on the caller's thread.
        LogItem item = new LogItem(level, message);
        synchronized (VpnStatus.class) {
            logbuffer.add(item);
        }
        for (LogListener ll : logListeners)
            ll.newLog(item);
    }
}
