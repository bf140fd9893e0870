package com.syrevan.epub;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Once no page turn is under way, brings the web view back to the front and stops the bring timer. */
class BringHandler extends Handler {
	final EpubView view;

	BringHandler(EpubView view) {
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		if (view.bringTaskStopped || view.state != State.NORMAL || view.dragging) return;
		view.stopBringTask();
		view.finishPageTransition();
	}
}
