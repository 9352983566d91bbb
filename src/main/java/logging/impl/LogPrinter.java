package logging.impl;

/**
 *
 * Writes diagnostic messages and reported exceptions to standard error.
 */

public class LogPrinter {

    public final static void printMessage(String msg) {
        System.err.println("SLF4J: " + msg);
    }

    public static final void printException(String msg, Throwable t) {
        System.err.println(msg);
        System.err.println("Reported exception:");
        // The stack trace also goes to standard error, after the message. A null t throws
        // NullPointerException here.
        t.printStackTrace();
    }
}
