/*
 * Records the layout under which a chapter was paginated, together with the resulting page count.
 */
package com.syrevan.epub;

public class PagingInformation {
				
	public String fontName;
	public int fontSize;
	public int lineSpacing;
	public double verticalGapRatio;
	public double horizontalGapRatio;
	public int height;
	public int width;
	public boolean isPortrait;
	public boolean isDoublePagedForLandscape;	
	public int bookCode;	
	public int chapterIndex;	
	public int numberOfPagesInChapter;	
	public int code;
	
	/**
	 * Two records match only when book, chapter, font, spacing, gap ratios, orientation,
	 * double-page mode and view size are all equal. numberOfPagesInChapter and code are ignored,
	 * so a stored count can be found by layout alone. The gap ratios are compared as exact
	 * doubles. This object's fontName must not be null.
	 */
	public boolean equals(PagingInformation pagingInfo) {		
		return ( 
				bookCode == pagingInfo.bookCode
				&&
				chapterIndex == pagingInfo.chapterIndex
				&&
				fontName.equals(pagingInfo.fontName)
				&&
						fontSize == pagingInfo.fontSize
						&&
						lineSpacing == pagingInfo.lineSpacing
						&&
						verticalGapRatio == pagingInfo.verticalGapRatio
						&&
						horizontalGapRatio == pagingInfo.horizontalGapRatio
						&&
						isPortrait == pagingInfo.isPortrait
						&&
						isDoublePagedForLandscape == pagingInfo.isDoublePagedForLandscape
						&&
						height == pagingInfo.height
						&&
						width == pagingInfo.width
				);
	}	
}
