package com.syrevan.epub;

/** Thrown when a book lacks the file name or base directory it is read from. */
public class InvalidBookException extends Exception {
	public InvalidBookException(String message) {
		super(message);
	}
}
