package com.jalveria.mop;

/**
 * Callbacks for a dumbbell. In onDumbbellStateChanged and onDumbbellFocused the boolean is true
 * for the bottom button and false for the top one.
 */
interface DumbbellListener {

	void onDumbbellSelected(UIKoneDumbbell dumbbell);
	void onIndexChanged(int code);
	void onDumbbellStateChanged(UIKoneDumbbell dumbbell, boolean bottomButton);
	void onDumbbellHighlighted(UIKoneDumbbell dumbbell, boolean highlighted);
	void onDumbbellFocused(UIKoneDumbbell dumbbell, boolean bottomButton);
	void onDumbbellReleased(UIKoneDumbbell dumbbell);
	
}
