package liblog;

import java.io.IOException;

/**
 * A class which can be used to write various levels of logging information
 * to the record facility.
 */
public class LibLog {

    /**
     * Not instantiable; all logging goes through the static methods.
     */
    private LibLog() {
    }

    //
    //  Informational levels of severity.
    //

    /** This is used to log basic information about the running 
        of a program. */
    public static final int SAMLOG_SUMMARY = 1;

    /** This is a higher level of detail. */
    public static final int SAMLOG_DETAIL = 2;

    /** This is the verbose logging level. */
    public static final int SAMLOG_VERBOSE = 4;


    //
    //  Internal severity logging levels
    //

    /** This is the debug logging level. */
    public static final int SAMLOG_DEBUG = 8;

    /** An error condition has occurred. */
    public static final int SAMLOG_ERROR = 16;

    /** A notice or warning has occurred. */
    public static final int SAMLOG_WARNING = 32;

    /**
     * Same value as SAMLOG_WARNING, so notes and warnings carry the same level number in the log
     * and cannot be told apart there.
     */
    public static final int SAMLOG_NOTE = SAMLOG_WARNING;

    /**
     *  Log a message at the SAMLOG_SUMMARY log level.
     *  @param msg The message to be logged.
     */
    public static void summary(String msg) {
        samlog(SAMLOG_SUMMARY, msg);
    }

    /**
     *  Log a message at the SAMLOG_DETAIL log level.
     *  @param msg The message to be logged.
     */
    public static void detail(String msg) {
        samlog(SAMLOG_DETAIL, msg);
    }

    /**
     *  Log a message at the SAMLOG_VERBOSE log level.
     *  @param msg The message to be logged.
     */
    public static void verbose(String msg) {
        samlog(SAMLOG_VERBOSE, msg);
    }

    /**
     *  Log a message at the SAMLOG_DEBUG log level.
     *  @param msg The message to be logged.
     */
    public static void debug(String msg) {
        samlog(SAMLOG_DEBUG, msg);
    }

    /**
     *  Log a message at the SAMLOG_ERROR log level.
     *  @param msg The message to be logged.
     */
    public static void error(String msg) {
        samlog(SAMLOG_ERROR, msg);
    }

    /**
     *  Log a message at the SAMLOG_WARNING log level.
     *  @param msg The message to be logged.
     */
    public static void warning(String msg) {
        samlog(SAMLOG_WARNING, msg);
    }

    /**
     *  Log a message at the SAMLOG_NOTE log level.
     *  @param msg The message to be logged.
     */
    public static void note(String msg) {
        samlog(SAMLOG_NOTE, msg);
    }

    /**
     * Each call opens, writes and closes its own LogTask, so no file handle or lock is kept
     * between messages. An IOException is printed to standard error and never rethrown, so logging
     * failures do not reach the caller.
     */
    private static void samlog(int level, String message) {
	try {
	LogTask logger = new LogTask();              
        logger.writeLogEntry(level, message);
	logger.close();
	} catch (IOException ioe) {
	  ioe.printStackTrace();
	}
    }
}
