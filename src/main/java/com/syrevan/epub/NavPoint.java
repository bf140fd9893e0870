/*
 * One table-of-contents entry with its label, target path, hash location, play order, depth and
 * chapter; its string fields start empty, not null.
 */
package com.syrevan.epub;

public class NavPoint {
	public int playOrder;

	public String identifier          = new String();	
	public String text                = new String();
	public String sourcePath          = new String();
	public String sourcePathWithHashLocation = new String();
	public String hashLocation        = new String();
	
	
	public int index;
	public int depth;
	public int chapterIndex;
}
