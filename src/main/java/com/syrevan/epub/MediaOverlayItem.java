package com.syrevan.epub;

/** A part of a media overlay document. */
public abstract class MediaOverlayItem {
	abstract boolean isValid();
}
