/*
 * Base for screen tests under Robolectric. Before each test a fresh BackendStub is started on the
 * port that the app's server_api URL names, seeded from stubs/seed.json, and after the test it is
 * stopped. The helpers act as a user would, by starting screens, typing, clicking labels, picking
 * rows and answering dialogs, and each action ends with settle(), so that queued HTTP tasks and
 * the main-thread work they post are done before a test asserts.
 */
package com.elvatia.esale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendStub;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the screens against the back-end stand-in, started on the port that server_api names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	private BackendStub backend;
	private int port;

	@Before
	public void startBackend() throws Exception {
		// getPort() returns -1 when server_api has no explicit port, so the URL must name one.
		port = new URL(RuntimeEnvironment.getApplication().getString(R.string.server_api)).getPort();
		backend = BackendStub.start(port, "stubs/seed.json");
	}

	/** A fresh stand-in on this seed: its data as seeded, and no session open. */
	protected void restartBackend(String seedPath) throws Exception {
		backend.stop();
		backend = BackendStub.start(port, seedPath);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Lets every HTTP task finish and runs what they post to the main thread, until all is quiet. */
	protected static void settle() throws InterruptedException {
		// Gives up after 1000 rounds with 10 ms pauses, about ten seconds in all.
		for (int i = 0; i < 1000; i++) {
			// what the tasks had finished was posted before they ended; idle runs it
			boolean done = !busy();
			shadowOf(Looper.getMainLooper()).idle();
			// Checks again after idle, because callbacks run by idle can queue new requests, for
			// example a reply that triggers a reload.
			if (done && !busy())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("HTTP tasks did not finish");
	}

	private static boolean busy() {
		// Reads private fields of the serial executor: mActive is the running task and mTasks the
		// queue. Tasks run on other executors are not seen.
		Object tasks = AsyncTask.SERIAL_EXECUTOR;
		return ReflectionHelpers.getField(tasks, "mActive") != null
				|| !((Collection<?>) ReflectionHelpers.getField(tasks, "mTasks")).isEmpty();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) throws InterruptedException {
		// setup() takes the activity through create, start, resume and visible.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	/** Opens the screen that the activity asked for last, checking that it is the one expected. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) throws InterruptedException {
		// getNextStartedActivity removes the intent it returns, so each call sees the next screen
		// that was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen opened", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	/** Opens the screen that the activity asked for last, for a result. */
	protected static <T extends Activity> T forResult(Activity from, Class<T> cls) throws InterruptedException {
		// peek leaves the request recorded, so returnResult can still take it later.
		return start(cls, shadowOf(from).peekNextStartedActivityForResult().intent);
	}

	/** Answers the open question with its positive button. */
	protected static void confirm() throws InterruptedException {
		// Fails with a NullPointerException when no alert dialog has been shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Types in an auto-complete field and picks the first suggestion. */
	protected static void suggest(AutoCompleteTextView field, String typed) throws InterruptedException {
		field.setText(typed);
		settle();
		// Builds a fresh first row and clicks it; the adapter attaches its click listener in
		// getView, so the suggestion callback fires without the dropdown being shown.
		field.getAdapter().getView(0, null, null).performClick();
		settle();
	}

	/** Hands a finished screen's result back to the one that opened it for a result. */
	protected static void returnResult(Activity parent, Activity child) throws InterruptedException {
		Intent request = shadowOf(parent).getNextStartedActivityForResult().intent;
		// The request code comes from the recorded start, so the parent's onActivityResult sees
		// the code it used.
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle();
	}

	/** Taps a date field and sets this day (month from 1) in the picker that it opens. */
	protected static void date(Activity activity, int id, int year, int month, int day) throws InterruptedException {
		activity.findViewById(id).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker counts months from 0, so March (3) is passed as 2.
		picker.updateDate(year, month - 1, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	protected static MainActivity signIn(String username, String password) throws InterruptedException {
		// An empty Intent means the login screen gets no extras.
		LoginActivity login = start(LoginActivity.class, new Intent());
		type(login, R.id.etUsername, username);
		type(login, R.id.etPassword, password);
		click(login, "登录");
		return next(login, MainActivity.class);
	}

	/**
	 * Does not settle, so requests started by text watchers run at the next settle.
	 */
	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the view showing this text, as a person would, and lets its requests finish. */
	protected static void click(Activity activity, String label) throws InterruptedException {
		click(activity.getWindow().getDecorView(), label);
	}

	protected static void click(View root, String label) throws InterruptedException {
		View view = find(root, label);
		assertNotNull("no view reads " + label, view);
		view.performClick();
		settle();
	}

	/**
	 * Depth-first; hidden views and all their children are skipped, and the first TextView,
	 * buttons included, whose text matches exactly is returned.
	 */
	protected static View find(View view, String label) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(label))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The row view that a list shows for this adapter index (headers aside). */
	protected static View row(ListView list, int index) {
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		// Returns a new view built by the adapter, not the one on screen, so it is good for
		// reading contents but not for checking layout.
		return adapter.getView(index, null, list);
	}

	/** The row view that a list draws for this adapter index (headers aside), as it stands on screen. */
	protected static View shown(ListView list, int index) {
		// The child index is headers plus index minus the first visible position; it gives null
		// for a row that is scrolled off screen.
		return list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
	}

	/** Taps a list row at this position, counting header rows, as the list reports it. */
	protected static void pick(ListView list, int position) throws InterruptedException {
		// Passes a freshly built view and uses the position as the id, which is all the list's
		// click listener gets to see.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle();
	}

	/** Clicks the list's load-more footer. */
	protected static void loadMore(ListView list) throws InterruptedException {
		click(footer(list), "加载更多");
	}

	protected static View footer(ListView list) {
		// The last adapter position, which is the footer when the list has one.
		return list.getAdapter().getView(list.getCount() - 1, null, list);
	}

	protected static int count(ListView list) {
		// A list reporting 12 positions with one header and one footer holds 10 data rows.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps the home grid's cell with this text. */
	protected static void cell(MainActivity main, String text) throws InterruptedException {
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((HashMap<?, ?>) grid.getAdapter().getItem(i)).get("itemText").equals(text)) {
				grid.getAdapter().getView(i, null, grid).performClick();
				settle();
				return;
			}
		throw new AssertionError("no cell " + text);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Calls a method of the object that the screen hands its page as androidInterface. */
	protected static Object page(Activity activity, String method, Object... args) throws Exception {
		// The object registered with the WebView under the name "androidInterface".
		Object page = shadowOf((WebView) activity.findViewById(R.id.webView1)).getJavascriptInterface("androidInterface");
		for (Method m : page.getClass().getMethods())
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				// Needed when the interface's class is not public, since reflection refuses to
				// call even its public methods otherwise.
				m.setAccessible(true);
				return m.invoke(page, args);
			}
		throw new AssertionError("no page method " + method);
	}
}
