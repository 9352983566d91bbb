package com.jalveria.mop;

/**
 * Callbacks for a dumbbell key; each boolean carries the new state.
 */
interface DumbbellListener {

	void onDumbbellSelected(UIKoneDumbbell key);
	void onIndexChanged(int index);
	void onDumbbellStateChanged(UIKoneDumbbell key, boolean mDown);
	void onDumbbellHighlighted(UIKoneDumbbell key, boolean highlighted);
	void onDumbbellFocused(UIKoneDumbbell key, boolean focused);
	void onDumbbellReleased(UIKoneDumbbell key);
	
}
