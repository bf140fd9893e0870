/*
 * Holds one highlighted or noted text range with its position, style and display data. equals
 * compares only start and end index and offset, so two highlights over the same text match
 * whatever their color or note.
 */
package com.syrevan.epub;

public class Highlight {
	public int bookCode;
	public int startIndex;
	public int endIndex;
	public int startOffset;
	public int endOffset;
	public int style;
	public int color;
	public int chapterIndex;
	public double pagePositionInBook;
	public double pagePositionInChapter;
	public String text;
	public String datetime;	
	public int top;

	public int left;
	
	public boolean isOpen;
	
	public int code;
	
	public String note;
	public boolean isNote;
	
	public boolean forSearch;

	public boolean equals(Highlight obj) {
		return ( this.startIndex == obj.startIndex && this.endIndex == obj.endIndex && this.startOffset == obj.startOffset && this.endOffset == obj.endOffset );
	}
}
