package com.syrevan.epub;

/** The caret a HighlightListener draws. */
public class Caret {
}
