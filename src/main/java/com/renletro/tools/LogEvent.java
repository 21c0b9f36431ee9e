package com.renletro.tools;

/**
 * Holds one log record: level, creation time, optional data object, message and throwable. Setters
 * return this, so an event can be built in one chained expression.
 */
public class LogEvent {
    private int level;
    /**
     * Captured when the event is constructed, not when it is later formatted.
     */
    private long time = System.currentTimeMillis();
    private Object data;
    /**
     * Defaults to empty rather than null, so formatting without a message adds nothing.
     */
    private String message = "";
    private Throwable throwable;

    /**
     * Package-private, so events are created only within com.renletro.tools.
     */
    LogEvent() {
    }

    public LogEvent setLevel(int level) {
        this.level = level;
        return this;
    }

    public LogEvent setData(Object data) {
        this.data = data;
        return this;
    }

    public LogEvent setMessage(String message) {
        this.message = message;
        return this;
    }

    public LogEvent setThrowable(Throwable throwable) {
        this.throwable = throwable;
        return this;
    }

    public Object getData() {
        return this.data;
    }

    public String getMessage() {
        return this.message;
    }

    public long getTime() {
        return this.time;
    }

    public Throwable getThrowable() {
        return this.throwable;
    }
}
