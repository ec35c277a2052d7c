package com.branetro.helper.logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide logger that passes each message to every registered agent, in the order they were
 * added. With no agents added, messages go nowhere.
 */
public class Logger {
    /**
     * The singleton instance.
     */
    private static Logger singleton;

    /**
     * The list of logging agents.
     */
    private final List<Agent> agents = new ArrayList<>();

    /**
     * <tt>true</tt> if logging is enabled. Default is <tt>true</tt>.
     */
    public boolean isEnabled = true;

    private Logger() {
    }

    /**
     * Locate the singleton instance.
     *
     * @return The logger instance.
     */
    public static synchronized Logger get() {
        // Created lazily. The method is synchronized on the class, so concurrent first calls still
        // share one instance.
        if (singleton == null)
            singleton = new Logger();

        return singleton;
    }

    /**
     * Enable/disable the log.
     *
     * <tt>Logger l = Logger.get().enable(true);</tt>
     *
     * @param isEnabled Turn on/off the log.
     * @return The current instance for chaining calls.
     */
    final public Logger enable(boolean isEnabled) {
        // Checked on every log call. FzSession also reads it when building its HTTP clients, so
        // disabling it before a session is created also leaves out the network log interceptor.
        this.isEnabled = isEnabled;
        return this;
    }

    /**
     * Add logging agent to forward messages to Android logging system as
     * {@code android.util.Log.v(String, String, Throwable)} etc.
     *
     * <tt>Logger l = Logger.get().addAndroidLogger();</tt>
     *
     * @return The current instance for chaining calls.
     * @see AndroidLogAgent
     */
    final public Logger addAndroidLogger() {
        // Each call appends another agent, so calling this twice writes every message to the
        // Android log twice.
        agents.add(new AndroidLogAgent());
        return this;
    }

    /**
     * Log a verbose message.  Equivalent to
     * {@link #log(Throwable, Priority, String, String) log(null, VERBOSE, tag, format)}.
     *
     * @param tag The log message tag.
     * @param format  Message.
     */
    public void v(String tag, String format) {
        // The overload without args passes the message through unformatted, so a literal % is
        // logged as is.
        v(null, tag, format);
    }

    /**
     * Log a verbose message with optional format args.  Equivalent to
     * {@link #log(Throwable, Priority, String, String) log(null, VERBOSE, tag, format, args)}.
     *
     * @param tag The log message tag.
     * @param format  Printf-style message format.
     * @param args    Printf-style message arguments.
     */
    public void v(String tag, String format, Object... args) {
        // Formatting runs before log checks isEnabled, so args are formatted even while logging is
        // off. A format that does not match its args throws here, to the caller.
        v(tag, format(format, args));
    }

    /**
     * Log a verbose exception and a message.  Equivalent
     * to {@link #log(Throwable, Priority, String, String) log(t, VERBOSE, tag, format)}.
     *
     * @param t Exception to log
     * @param tag The log message tag.
     * @param format Message.
     */
    public void v(Throwable t, String tag, String format) {
        // All v, d, i, w and e overloads end in log, the single place that checks isEnabled.
        log(t, Priority.VERBOSE, tag, format);
    }

    /**
     * Log a debug message.  Equivalent to
     * {@link #log(Throwable, Priority, String, String) log(null, DEBUG, tag, format)}.
     *
     * @param tag The log message tag.
     * @param format Message.
     */
    public void d(String tag, String format) {
        d(null, tag, format);
    }

    /**
     * Log a debug message with optional format args.  Equivalent to
     * {@link #log(Throwable, Priority, String, String) log(null, DEBUG, tag, format, args)}.
     *
     * @param tag The log message tag.
     * @param format  Printf-style message format.
     * @param args    Printf-style format arguments.
     */
    public void d(String tag, String format, Object... args) {
        d(tag, format(format, args));
    }

    /**
     * Log a debug exception and a message.  Equivalent
     * to {@link #log(Throwable, Priority, String, String) log(t, DEBUG, tag, format)}.
     *
     * @param t Exception to log
     * @param tag The log message tag.
     * @param format Message.
     */
    public void d(Throwable t, String tag, String format) {
        log(t, Priority.DEBUG, tag, format);
    }

    /**
     * Log an information message.  Equivalent to
     * {@link #log(Throwable, Priority, String, String) log(null, INFO, tag, format)}.
     *
     * @param tag The log message tag.
     * @param format Message.
     */
    public void i(String tag, String format) {
        i(null, tag, format);
    }

    /**
     * Log an information message with optional format args.  Equivalent to
     * {@link #log(Throwable, Priority, String, String) log(null, INFO, tag, format, args)}.
     *
     * @param tag The log message tag.
     * @param format  Printf-style message format.
     * @param args    Printf-style format arguments.
     */
    public void i(String tag, String format, Object... args) {
        i(tag, format(format, args));
    }

    /**
     * Log an information exception and a message.  Equivalent
     * to {@link #log(Throwable, Priority, String, String) log(t, INFO, tag, format)}.
     *
     * @param t Exception to log
     * @param tag The log message tag.
     * @param format Message.
     */
    public void i(Throwable t, String tag, String format) {
        log(t, Priority.INFO, tag, format);
    }

    /**
     * Log a warning message.  Equivalent to
     * {@link #log(Throwable, Priority, String, String) log(null, WARN, tag, format)}.
     *
     * @param tag The log message tag.
     * @param format Message.
     */
    public void w(String tag, String format) {
        w(null, tag, format);
    }

    /**
     * Log a warning message with optional format args.  Equivalent to
     * {@link #log(Throwable, Priority, String, String) log(null, WARN, tag, format, args)}.
     *
     * @param tag The log message tag.
     * @param format  Printf-style message format.
     * @param args    Printf-style format arguments.
     */
    public void w(String tag, String format, Object... args) {
        w(tag, format(format, args));
    }

    /**
     * Log a warning exception and a message.  Equivalent
     * to {@link #log(Throwable, Priority, String, String) log(t, WARN, tag, format)}.
     *
     * @param t Exception to log
     * @param tag The log message tag.
     * @param format Message.
     */
    public void w(Throwable t, String tag, String format) {
        log(t, Priority.WARN, tag, format);
    }

    /**
     * Log an error message.  Equivalent to
     * {@link #log(Throwable, Priority, String, String) log(null, ERROR, tag, format)}.
     *
     * @param tag The log message tag.
     * @param format Message.
     */
    public void e(String tag, String format) {
        e(null, tag, format);
    }

    /**
     * Log an error message with optional format args.  Equivalent to
     * {@link #log(Throwable, Priority, String, String) log(null, ERROR, tag, format, args)}.
     *
     * @param tag The log message tag.
     * @param format  Printf-style message format.
     * @param args    Printf-style format arguments.
     */
    public void e(String tag, String format, Object... args) {
        e(tag, format(format, args));
    }

    /**
     * Log an error exception and a message.  Equivalent
     * to {@link #log(Throwable, Priority, String, String) log(t, ERROR, tag, format)}.
     *
     * @param t Exception to log
     * @param tag The log message tag.
     * @param format Message.
     */
    public void e(Throwable t, String tag, String format) {
        log(t, Priority.ERROR, tag, format);
    }

    /**
     * Log an error exception and a message with optional format args.  Equivalent
     * to {@link #log(Throwable, Priority, String, String) log(t, ERROR, tag, format, args)}.
     *
     * @param t Exception to log
     * @param tag The log message tag.
     * @param format Printf-style message format.
     * @param args Printf-style format arguments.
     */
    public void e(Throwable t, String tag, String format, Object... args) {
        // Only the error level has an overload that takes both a throwable and format args.
        e(t, tag, format(format, args));
    }

    /**
     * Set up priorities.
     */
    public enum Priority {
        /**
         * Declared from lowest to highest severity. code holds the one-letter level name.
         */
        VERBOSE("V"),
        DEBUG("D"),
        INFO("I"),
        WARN("W"),
        ERROR("E");

        public final String code;

        Priority(String code) {
            this.code = code;
        }
    }

    /**
     * Keep-It-Simple-Stupid logging.  A single interface you can adapt to any logging
     * destination.
     */
    public interface Agent {
        /**
         * Log a trace message.
         *
         * @param throwable Exception to log. May be null.
         * @param priority  Message priority.  {@see Priority} for details.
         * @param tag   Tag for the message to help you group and filter messages in the same domain.
         * @param msg   Message.
         */
        void log(Throwable throwable, Priority priority, String tag, String msg);
    }

    /**
     * Called to format the logging text.  Uses
     * {@link String#format(Locale, String, Object...)} with {@link Locale#ENGLISH}.
     *
     * @param format    Format for the input text.
     * @param args      Format arguments.  See {@link String#format(Locale, String, Object...)} for details.
     * @return  The formatted string.
     */
    private String format(String format, Object... args) {
        // Locale.ENGLISH keeps number output independent of the device locale; for example, %.1f
        // of 1.5 gives 1.5, never 1,5.
        return String.format(Locale.ENGLISH, format, args);
    }

    /**
     * Route the log message to registered agents.
     *
     * @param throwable Optional exception to log.  May be <tt>null</tt>.
     * @param priority Message priority
     * @param tag Message tag.
     * @param msg Message.
     */
    private void log(Throwable throwable, Priority priority, String tag, String msg) {
        // Checked per call, so a change to isEnabled applies to the next message. Agents stay
        // registered while logging is disabled.
        if(!isEnabled)
            return;

        // Agents run synchronously on the caller's thread. An exception from one agent stops
        // delivery to the rest and reaches the caller.
        for (Agent agent : agents)
            agent.log(throwable, priority, tag, msg);
    }
}
