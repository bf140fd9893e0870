/*
 * The platforms list starts empty, never null, so entries can be added directly.
 */
package com.syrevan.epub;

import java.util.ArrayList;

/** The platforms of META-INF/com.apple.ibooks.display-options.xml. */
public class DisplayOptions {
	public ArrayList<PlatformOptions> platforms = new ArrayList<PlatformOptions>();
}
