package com.jalveria.mop;

/**
 * Receives a state code each time the selection changes.
 */
public interface SelectionListener {
	
	void onSelectionChanged(int state);

}
