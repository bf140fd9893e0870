package com.syrevan.epub;

/** One spine entry: the manifest item it names and where that item lies. */
public class ItemRef {
	public String idRef = new String();
	public String href = new String();
	public String fullPath = new String();
	public String linear = new String();
	public String title;
	public String mediaOverlayPath = new String();
	public boolean hasMediaOverlay;
}
