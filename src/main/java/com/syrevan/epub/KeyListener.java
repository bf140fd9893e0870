/*
 * Host callbacks that supply the decryption key for an encrypted file, and the Book.
 */
package com.syrevan.epub;

public interface KeyListener {
	public String getKeyForEncryptedData(String filename,String keyRetrievalID,String keyRetrievalMethod);	
	public Book getBook();
}
