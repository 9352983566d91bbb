/*
 * Declares a logging contract: an enabled check and two message-logging methods.
 */
package logging;

public interface Logger {
    public boolean isEnabled();

    public void logWithArgument(String message, Object arg);

    public void logMessage(String message);
}
