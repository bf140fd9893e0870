/*
 * Names the encryption algorithm as a string, null until set.
 */
package com.syrevan.epub;

public class EncryptionMethod {
	public String algorithm;
}
