package com.syrevan.epub;

/** Told when the view gets busy loading pages and when it is back to normal. */
public interface StateListener {
	public void onStateChanged(State state);
}
