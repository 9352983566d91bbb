package logging.impl;

import java.util.ArrayList;
import java.util.List;
import logging.Logger;
import logging.LoggerFactory;

/**
 * RecordingLoggerFactory is an implementation of {@link LoggerFactory}
 * which records every requested logger name and always returns the unique
 * instance of NopLogger.
 * 
 */

public class RecordingLoggerFactory implements LoggerFactory {

	
	/**
	 * Guarded by its own monitor. Names are kept in call order, with duplicates and null included.
	 */
	final List loggerNames = new ArrayList();

	public Logger getLogger(String name) {
		synchronized (loggerNames) {
			loggerNames.add(name);
		}
		return NopLogger.INSTANCE;
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate while recording goes on.
	 */
	public List getLoggerNames() {
		List copy = new ArrayList();
		synchronized (loggerNames) {
			copy.addAll(loggerNames);
		}
		return copy;
	}
}
