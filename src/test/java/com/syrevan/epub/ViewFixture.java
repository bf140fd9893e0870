package com.syrevan.epub;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

/** What the view tests share: fresh ports, an Activity and a copy of the book; the view is detached after each. */
public abstract class ViewFixture {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected Activity activity;
	protected String base;

	@Before
	public void prepareActivityAndBook() {
		Setting.resetPorts();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		base = TestBook.copyTo(folder.getRoot());
	}

	@After
	public void detachView() {
		activity.setContentView(new View(activity));
	}
}
