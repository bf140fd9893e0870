/*
 * A single name and value pair, both starting as empty strings.
 */
package com.syrevan.epub;

public class PlatformOption {
	public String name = new String();
	public String value = new String();
}
