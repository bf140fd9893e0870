package com.syrevan.epub;

/** One manifest entry of the package document. */
public class Item {
	public String identifier = new String();
	public String href = new String();
	public String mediaType = new String();
	public String properties = new String();
	public String mediaOverlayIdentifier = new String();
	public boolean hasMediaOverlay;
}
