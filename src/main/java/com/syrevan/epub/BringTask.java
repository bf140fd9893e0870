package com.syrevan.epub;

import java.util.TimerTask;

/** Ticks the BringHandler from the bring timer. */
class BringTask extends TimerTask {
	final EpubView view;

	BringTask(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.bringHandler.sendEmptyMessage(0);
	}
}
