/*
 * One encrypted resource: its identifier, method, key info and cipher data, each null until set.
 */
package com.syrevan.epub;

public class EncryptedDataEntry {
	public String identifier;
	public EncryptionMethod encryptionMethod;
	public KeyInfo keyInfo;
	public CipherData cipherData;
}
