/*
 * One encrypted key, with the same four fields as an encrypted data entry.
 */
package com.syrevan.epub;

public class EncryptedKeyEntry {
	public String identifier;
	public EncryptionMethod encryptionMethod;
	public KeyInfo keyInfo;
	public CipherData cipherData;
}
