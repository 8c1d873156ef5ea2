/*
 * Static helpers that the Robolectric tests chain into user actions. After each click, idle(0)
 * runs the work already queued on the main looper. next then turns the intent the app last started
 * into a freshly built activity. getNextStartedActivity hands out started intents oldest first and
 * consumes them, so each helper that calls next picks up the oldest start not yet read.
 */
package map.safelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app's screens as a user does, joining them the way Android would. */
final class Screens {

	/**
	 * setup runs create, start and resume, so SafeList's first-start work has already happened
	 * when this returns.
	 */
	static SafeList start() {
		return Robolectric.buildActivity(SafeList.class).setup().get();
	}

	/** The screen that the last action opened, started with the intent the app gave. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test if a different screen was started, and throws if none was started at all.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * An empty password still presses Login; the app then logs in with its default password.
	 */
	static Items login(SafeList safeList, String password) {
		type(safeList, R.id.MasterPw, password);
		click(safeList, R.id.btnLogin);
		return next(safeList, Items.class);
	}

	static Items login(String password) {
		return login(start(), password);
	}

	/**
	 * A child screen that has closed hands its result back, as Android does only when it was
	 * started for a result; Items then reloads itself.
	 */
	static Items back(Items items, Activity child) {
		assertTrue(child.isFinishing());
		ShadowActivity.IntentForResult started;
		// Skips started-for-result records until it finds the one whose intent matches the child,
		// since Items may have started other screens first. If none matches, the loop reaches null
		// and throws.
		do {
			started = shadowOf(items).getNextStartedActivityForResult();
		} while (!started.intent.filterEquals(child.getIntent()));
		// A negative request code marks a start that asked for no result, so nothing is delivered
		// in that case.
		if (started.requestCode >= 0) {
			shadowOf(items).receiveResult(child.getIntent(), Activity.RESULT_CANCELED, null);
		}
		// A reload shows up as Items starting itself again, and next builds that fresh list
		// screen.
		return next(items, Items.class);
	}

	static Items add(Items items, String name, String notes) {
		click(items, R.id.btnNew);
		AddItem add = next(items, AddItem.class);
		type(add, R.id.ItemName, name);
		type(add, R.id.ItemNotes, notes);
		click(add, R.id.btnSave);
		return back(items, add);
	}

	/**
	 * Selects an options-menu item by its id and returns the screen that item starts.
	 */
	static <T extends Activity> T menu(Activity activity, int item, Class<T> type) {
		shadowOf(activity).clickMenuItem(item);
		return next(activity, type);
	}

	static <T extends Activity> T settings(Items items, int button, Class<T> type) {
		Settings settings = menu(items, R.id.settings, Settings.class);
		click(settings, button);
		return next(settings, type);
	}

	static ShowItem tap(Items items, String name) {
		ListView list = (ListView) items.findViewById(R.id.list);
		// Lays out the list rows so they exist to be clicked.
		shadowOf(list).populateItems();
		// Clicks by position, using the name's index in the adapter. With duplicate names, the
		// first match is used.
		shadowOf(list).performItemClick(names(items).indexOf(name));
		return next(items, ShowItem.class);
	}

	/** Long-presses the name and picks the label from the context menu that pops up. */
	static void longPress(Items items, String name, String label) {
		ListView list = (ListView) items.findViewById(R.id.list);
		shadowOf(list).populateItems();
		// Takes the row view at the name's adapter index, as laid out by populateItems.
		list.getChildAt(names(items).indexOf(name)).performLongClick();
		// Lets the long-click dialog appear before it is fetched as the latest alert.
		idle(0);
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		shadowOf(menu).populateItems();
		shadowOf(menu).clickFirstItemContainingText(label);
		idle(0);
	}

	static String notes(Items items, String name) {
		ShowItem show = tap(items, name);
		click(show, R.id.btnShowNotes);
		return text(show, R.id.ItemNotes);
	}

	/**
	 * Reads the names straight from the adapter in display order, without needing any rows laid
	 * out.
	 */
	static List<String> names(Items items) {
		ListView list = (ListView) items.findViewById(R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add((String) list.getAdapter().getItem(i));
		}
		return names;
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void touch(Activity activity) {
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (1,1) counts as user activity and restarts the idle timeout.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	static void idle(int seconds) {
		// Advances the main looper's clock by that many seconds and runs every task that falls
		// due. idle(0) runs only tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
	}

	/** Types into the dialog's own field, if it has one, and presses its positive button. */
	static void answer(String entry) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null entry presses the button without touching the view, for dialogs that have no
		// input field.
		if (entry != null) {
			((TextView) shadowOf(dialog).getView()).setText(entry);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static File storeFile() {
		// The app's store file, found by Global's filename in the app's private files directory.
		return RuntimeEnvironment.getApplication().getFileStreamPath(new Global().filename);
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
