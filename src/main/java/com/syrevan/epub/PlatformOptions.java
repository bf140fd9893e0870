/*
 * A named group of PlatformOption pairs, empty until filled.
 */
package com.syrevan.epub;

import java.util.ArrayList;

public class PlatformOptions {
	public String name = new String();
	public ArrayList<PlatformOption> options = new ArrayList<PlatformOption>();
}
