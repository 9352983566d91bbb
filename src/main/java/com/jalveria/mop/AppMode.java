/*
 * Defines the two app modes, with RemoteCall as the default.
 */
package com.jalveria.mop;

public class AppMode {

	public enum Mode {
		RemoteDemo,
		RemoteCall
	}
	
	public final static Mode defaultMode = Mode.RemoteCall;
	
}
