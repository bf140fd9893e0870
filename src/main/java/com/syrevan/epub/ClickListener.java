package com.syrevan.epub;

/** Told of a tap on the page, at its point on the screen. */
public interface ClickListener {
	public void onClick(int x, int y);
}
