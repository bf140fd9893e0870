/*
 * What a StateListener hears: BUSY while pages load, NORMAL once loaded and captured.
 */
package com.syrevan.epub;

public enum State {
	NORMAL, BUSY
}
