package com.jalveria.mop;

/**
 * Callback that receives the index of a selected position.
 */
public interface PositionListener {
	void onPositionSelected(int index);
}
