package com.jalveria.mop;

/**
 * Receives the new selection index each time the selection changes.
 */
public interface SelectionListener {
	
	void onSelectionChanged(int index);

}
