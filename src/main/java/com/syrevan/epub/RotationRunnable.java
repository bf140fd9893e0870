package com.syrevan.epub;

/** Reloads the current pages for the new size; a rotation started by the app saves the position first. */
class RotationRunnable implements Runnable {
	final EpubView view;

	RotationRunnable(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		if (!view.rotationInProgress) view.backupPosition();
		view.rotationInProgress = false;
		view.reloadCurrentPages();
	}
}
