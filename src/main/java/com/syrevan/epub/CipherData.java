/*
 * Holds one encrypted entry's cipher reference and value, both null until set.
 */
package com.syrevan.epub;

public class CipherData {
	public String cipherReference;
	public String cipherValue;
}
