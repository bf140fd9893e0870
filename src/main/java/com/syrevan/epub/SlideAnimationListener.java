package com.syrevan.epub;

import android.view.animation.Animation;

/** When the web view has slid out, slides it back in with the new page. */
class SlideAnimationListener implements Animation.AnimationListener {
	final EpubView view;
	final Animation comingIn;

	SlideAnimationListener(EpubView view, Animation comingIn) {
		this.view = view;
		this.comingIn = comingIn;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.webView.startAnimation(comingIn);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
