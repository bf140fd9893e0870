/*
 * The two ways EpubView can animate a page turn: a curl or a slide.
 */
package com.syrevan.epub;

public enum PageTransition {
	Curl, Slide
}
