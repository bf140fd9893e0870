/*
 * Both lists start empty and uuid starts null, so entries can be appended without creating the
 * lists first.
 */
package com.syrevan.epub;

import java.util.ArrayList;

/** What META-INF/encryption.xml holds. */
public class EncryptionData {
	public String uuid;
	public ArrayList<EncryptedDataEntry> encryptedData = new ArrayList<EncryptedDataEntry>();
	public ArrayList<EncryptedKeyEntry> encryptedKeys = new ArrayList<EncryptedKeyEntry>();
}
