/*
 * Holds a resource, a key name and a retrieval method, each null until set.
 */
package com.syrevan.epub;

public class KeyInfo {
	public String resource;
	public String keyName;
	public RetrievalMethod retrievalMethod;
}
