package com.syrevan.epub;

/** One reference of the package document's guide. */
public class Reference {
	public String type = new String();
	public String title = new String();
	public String href = new String();
}
