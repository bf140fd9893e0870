package com.syrevan.epub;

import java.util.ArrayList;

/** A parsed media overlay as EpubView reads it: its parallels in document order. */
interface MediaOverlayDocument {
	ArrayList getParallels();
}
