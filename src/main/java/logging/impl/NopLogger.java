/*
 * A shared logger that reports itself disabled and discards every message; the protected
 * constructor steers callers to INSTANCE, labelled NOP.
 */
package logging.impl;

public class NopLogger extends AbstractNamedLogger  {
    public static final NopLogger INSTANCE = new NopLogger();
	
	public final boolean isEnabled(){return false;}

    public final void logWithArgument(String message, Object arg){}

    
    public final void logMessage(String message){}


    /**
     * Returns the fixed label of this logger.
     */
    public String getLabel() {
        return "NOP";
    }

	protected NopLogger() {}
}
