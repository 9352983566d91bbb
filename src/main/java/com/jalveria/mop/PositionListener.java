package com.jalveria.mop;

/**
 * Callback that receives the id a CalloutView was created with, once that callout is dismissed.
 */
public interface PositionListener {
	void onPositionSelected(int calloutId);
}
