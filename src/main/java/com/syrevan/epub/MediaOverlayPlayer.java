package com.syrevan.epub;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Reads a page aloud: plays each parallel's audio clip, from its begin to its end, one after the
 * other, and tells the listener as each starts and ends and when the last has ended.
 */
class MediaOverlayPlayer {
	private final Context context;
	private final ArrayList parallels = new ArrayList();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable clipEnd = this::completeCurrent;
	private ReaderListener listener;
	private boolean sequenceBased;
	private MediaPlayer player;
	private int currentIndex = -1;
	private boolean started;
	private boolean paused;

	MediaOverlayPlayer(Context context) {
		this.context = context;
	}

	void setListener(ReaderListener listener) {
		this.listener = listener;
	}

	/** Whether the overlay is read by its sequences rather than its parallels alone. */
	void setSequenceBased(boolean sequenceBased) {
		this.sequenceBased = sequenceBased;
	}

	/** Stops, then takes the parallels of the pages now shown from the listener. */
	void reset() {
		stop();
		parallels.clear();
		if (listener != null) listener.makeParallels(parallels);
	}

	int getParallelCount() {
		return parallels.size();
	}

	Parallel getParallel(int index) {
		if (index < 0 || index >= parallels.size()) return null;
		return (Parallel) parallels.get(index);
	}

	void playByIndex(int index) {
		Parallel parallel = getParallel(index);
		if (parallel != null) play(parallel);
	}

	void playFirst() {
		playByIndex(0);
	}

	void playNext() {
		playByIndex(currentIndex + 1);
	}

	void playPrev() {
		playByIndex(currentIndex - 1);
	}

	void play(Parallel parallel) {
		int index = parallels.indexOf(parallel);
		if (index == -1) return;
		stopPlayer();
		currentIndex = index;
		try {
			player = new MediaPlayer();
			player.setDataSource(context, Uri.parse(parallel.timing.fullPath));
			player.prepare();
			player.setOnCompletionListener(mp -> completeCurrent());
			player.seekTo((int) (parallel.timing.begin * 1000));
			player.start();
		}
		catch (Exception e) {
			Log.w("EPub", "cannot play " + parallel.timing.fullPath + ": " + e);
			stopPlayer();
			return;
		}
		started = true;
		paused = false;
		if (listener != null) listener.onParallelStart(parallel);
		scheduleEnd(parallel.timing.begin);
	}

	void pause() {
		if (!started || paused) return;
		handler.removeCallbacks(clipEnd);
		player.pause();
		paused = true;
	}

	void resume() {
		if (!started || !paused) return;
		player.start();
		paused = false;
		scheduleEnd(player.getCurrentPosition() / 1000.0);
	}

	void stop() {
		stopPlayer();
		started = false;
		paused = false;
		currentIndex = -1;
	}

	boolean isPaused() {
		return paused;
	}

	boolean isStarted() {
		return started;
	}

	/** Ends the clip at its end time; a clip with no end plays to the end of its file. */
	private void scheduleEnd(double position) {
		Parallel parallel = getParallel(currentIndex);
		if (parallel.timing.end > parallel.timing.begin) {
			handler.postDelayed(clipEnd, Math.max(0, (long) ((parallel.timing.end - position) * 1000)));
		}
	}

	private void completeCurrent() {
		Parallel parallel = getParallel(currentIndex);
		if (!started || parallel == null) return;
		stopPlayer();
		if (listener != null) listener.onParallelCompleted(parallel);
		if (currentIndex + 1 < parallels.size()) {
			playNext();
		}
		else {
			stop();
			if (listener != null) listener.onParallelsCompleted();
		}
	}

	private void stopPlayer() {
		handler.removeCallbacks(clipEnd);
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
