/*
 * Builds a tree of sequences and parallels in the order they are added, which getParallels
 * flattens.
 */
package com.syrevan.epub;

import java.util.ArrayList;

/** A SMIL body or seq: its parallels and nested sequences in document order. */
public class MediaOverlayData implements MediaOverlayDocument {
	public String identifier = new String();
	public String textRef = new String();
	public String type = new String();
	private final ArrayList<Object> children = new ArrayList<Object>();

	public void addParallel(Parallel parallel) {
		children.add(parallel);
	}

	public void addSequence(MediaOverlayData sequence) {
		children.add(sequence);
	}

	/**
	 * Walks the tree depth-first: a body holding p1, a seq of p2 and p3, then p4 yields p1, p2,
	 * p3, p4; each call builds a new list.
	 */
	@Override
	public ArrayList getParallels() {
		ArrayList<Parallel> parallels = new ArrayList<Parallel>();
		for (Object child : children) {
			if (child instanceof Parallel) parallels.add((Parallel) child);
			else parallels.addAll(((MediaOverlayData) child).getParallels());
		}
		return parallels;
	}
}
