/*
 * Subclass of Logger adding only a public constructor and a LoggerWrap-returning factory.
 */
package fi.dormeza.rcshub.utils.logger;

/**
 * Logger that callers create directly.
 */
public class LoggerWrap extends Logger {

    public LoggerWrap(String tag) {
        super(tag);
    }

    public static LoggerWrap getLogger(String tag) {
        return new LoggerWrap(tag);
    }
}
