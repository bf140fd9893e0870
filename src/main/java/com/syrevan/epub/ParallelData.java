package com.syrevan.epub;

/** The text element of a SMIL par: the page element the audio reads. */
public class ParallelData {
	public String identifier = new String();
	public String source = new String();

	public String toLogString() {
		return "   text id:" + identifier + "   src:" + source;
	}
}
