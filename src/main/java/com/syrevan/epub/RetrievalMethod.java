/*
 * A uri and a type, both null until something sets them.
 */
package com.syrevan.epub;

public class RetrievalMethod {
	public String uri;
	public String type;
}
