package logging.impl;

import logging.Logger;
import logging.LoggerFactory;

/**
 * NopLoggerFactory is a trivial implementation of {@link LoggerFactory}
 * which always returns the unique instance of NopLogger.
 * 
 */

public class NopLoggerFactory implements LoggerFactory {
	
	public NopLoggerFactory() {
		// nothing to do		
	}

	/**
	 * The name is ignored, and every call, null name included, returns the same shared instance.
	 */
	public Logger getLogger(String name) {
		return NopLogger.INSTANCE;
	}
}
