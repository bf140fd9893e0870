/*
 * Describes one displayed page: its index and relative position in the book and chapter, page and
 * chapter counts, the text range it shows, and the highlights that fall on it.
 */
package com.syrevan.epub;

public class PageInformation {
	public int pageIndexInBook;
	public int pageIndex;
	public int numberOfPagesInBook; 
	public int numberOfPagesInChapter;
	public int numberOfChaptersInBook;
	public double pagePositionInBook;
	public double pagePositionInChapter;
	public int chapterIndex;
	public String chapterTitle; 
	public int firstCharacterOffsetInPage;
	public int textLengthInPage;
	
	public int bookCode;
	public int code;
	
	public String datetime;
	public int startIndex;
	public int endIndex;
	public int startOffset;
	public int endOffset;	
	
	public String pageDescription;
	
	public Highlights highlightsInPage;
}
