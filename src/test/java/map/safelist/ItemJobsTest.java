/*
 * Robolectric tests that drive the item screens through the Screens helpers: the list, add, show,
 * edit, delete and the idle timeout. They check both what each screen shows and what lands in the
 * store file on disk. Each test logs in with an empty password, which reaches a list holding only
 * Default Note, and adds its own items on top.
 */
package map.safelist;

import static java.util.Arrays.asList;
import static map.safelist.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemJobsTest {

	@Test
	public void listShowsEveryNameSortedIgnoringCaseAndLeavesOutForeignLines() throws Exception {
		// Names are added out of order and in mixed case, so the expected order proves a
		// case-insensitive sort rather than insertion order.
		Items items = add(add(add(login(""), "beta", "b"), "Alpha", "a"), "charlie", "c");
		// Appends an entry encrypted under a different seed. A fresh login leaves it out, so the
		// count stays at four: three added items plus Default Note.
		FileWriter foreign = new FileWriter(storeFile(), true);
		foreign.write(SimpleCrypto.encrypt("other" + SharedFunctions.nonce, "x,intruder") + "\r\n");
		foreign.close();

		items = login("");
		assertEquals(asList("Alpha", "beta", "charlie", "Default Note"), names(items));
		assertEquals("SafeList Items (4)", items.getTitle().toString());
	}

	@Test
	public void addSavesNameAndNotesAndRefusesAnEmptyName() throws Exception {
		// The notes contain a comma and a line break, to show that neither one splits the stored
		// entry.
		Items items = add(login(""), "Bank", "PIN 1234, card\nsecond line");
		assertTrue(names(items).contains("Bank"));
		// ShowItem wraps the notes in one leading and three trailing line breaks, so the expected
		// text is the entered notes padded that way.
		assertEquals("\nPIN 1234, card\nsecond line\n\n\n", notes(items, "Bank"));

		// Snapshot of the store, so the refused save can be shown to leave the file byte for byte
		// unchanged.
		String store = read(storeFile());
		click(items, R.id.btnNew);
		AddItem add = next(items, AddItem.class);
		type(add, R.id.ItemNotes, "no name");
		click(add, R.id.btnSave);
		assertEquals("The Item Name cannot be empty. Please enter a name.", dialogMessage());
		// The add screen stays open after the refusal, so the name can still be entered.
		assertFalse(add.isFinishing());
		assertEquals(store, read(storeFile()));
	}

	@Test
	public void showRevealsAndHidesNotesKeepsOpenAndEdits() {
		// Notes start hidden, and btnKeepOpen stays gone until they are revealed. Hiding them
		// again collapses the text to a single line break.
		ShowItem show = tap(login(""), "Default Note");
		assertEquals("\nDefault Note\n", text(show, R.id.ItemName));
		assertEquals(View.GONE, show.findViewById(R.id.btnKeepOpen).getVisibility());
		click(show, R.id.btnShowNotes);
		assertEquals("\nWelcome to SafeList!\n\n\n", text(show, R.id.ItemNotes));
		assertEquals("Hide", text(show, R.id.btnShowNotes));
		assertEquals(View.VISIBLE, show.findViewById(R.id.btnKeepOpen).getVisibility());
		click(show, R.id.btnShowNotes);
		assertEquals("\n", text(show, R.id.ItemNotes));
		assertEquals(View.GONE, show.findViewById(R.id.btnKeepOpen).getVisibility());

		click(show, R.id.btnShowNotes);
		// With notes shown, Keep Open turns into Cancel and stops the idle close, so 200 idle
		// seconds pass without closing. A second press closes the screen.
		click(show, R.id.btnKeepOpen);
		assertEquals("Cancel", text(show, R.id.btnKeepOpen));
		idle(200);
		assertFalse(show.isFinishing());
		click(show, R.id.btnKeepOpen);
		assertTrue(show.isFinishing());

		show = tap(login(""), "Default Note");
		click(show, R.id.btnEditNotes);
		EditItem edit = next(show, EditItem.class);
		assertEquals("Default Note", text(edit, R.id.ItemName));
		assertEquals("Welcome to SafeList!", text(edit, R.id.ItemNotes));
	}

	@Test
	public void editReplacesJustThatEntryAndRefusesAnEmptyName() throws Exception {
		Items items = add(add(login(""), "Alpha", "a"), "Beta", "b");
		longPress(items, "Alpha", "Edit");
		EditItem edit = next(items, EditItem.class);
		assertEquals("Alpha", text(edit, R.id.ItemName));
		assertEquals("a", text(edit, R.id.ItemNotes));
		type(edit, R.id.ItemName, "Aleph");
		type(edit, R.id.ItemNotes, "new notes");
		click(edit, R.id.btnSave);

		// back hands the edit's result to Items, which reloads from the store and picks up the
		// renamed entry.
		items = back(items, edit);
		assertEquals(asList("Aleph", "Beta", "Default Note"), names(items));
		assertEquals("\nnew notes\n\n\n", notes(items, "Aleph"));
		assertEquals("\nb\n\n\n", notes(items, "Beta"));

		String store = read(storeFile());
		longPress(items, "Beta", "Edit");
		edit = next(items, EditItem.class);
		type(edit, R.id.ItemName, "");
		click(edit, R.id.btnSave);
		assertEquals("The Item Name cannot be empty. Please enter a name.", dialogMessage());
		assertEquals(store, read(storeFile()));

		// Starts EditItem directly with a name that is not in the store. It shows "(not found)",
		// and saving writes nothing.
		edit = Robolectric.buildActivity(EditItem.class, new Intent().putExtra("SelectedItem", "Gone")).setup().get();
		assertEquals("(not found)", text(edit, R.id.ItemName));
		click(edit, R.id.btnSave);
		assertEquals(store, read(storeFile()));
	}

	@Test
	public void deleteRemovesOnlyThatName() {
		Items items = add(add(login(""), "Alpha", "a"), "Beta", "b");
		// Delete finishes the list screen and starts a new one. Both that new list and a fresh
		// login lack Alpha.
		longPress(items, "Alpha", "Delete");
		assertTrue(items.isFinishing());
		assertEquals(asList("Beta", "Default Note"), names(next(items, Items.class)));
		assertEquals(asList("Beta", "Default Note"), names(login("")));
	}

	@Test
	public void screensCloseAfterTheIdleTimeoutUnlessTouchedOrKeptOpen() {
		// With the default timeout of 120 seconds, a touch at 119 restarts the count. Another 119
		// seconds pass without closing, and the 120th second closes the list.
		Items items = login("");
		idle(119);
		touch(items);
		idle(119);
		assertFalse(items.isFinishing());
		idle(1);
		assertTrue(items.isFinishing());

		// ShowItem and EditItem close after the same 120 seconds. Only pressing Keep Open on the
		// edit screen stops that.
		ShowItem show = tap(login(""), "Default Note");
		idle(120);
		assertTrue(show.isFinishing());

		longPress(items = login(""), "Default Note", "Edit");
		EditItem edit = next(items, EditItem.class);
		idle(120);
		assertTrue(edit.isFinishing());

		longPress(items, "Default Note", "Edit");
		edit = next(items, EditItem.class);
		click(edit, R.id.btnKeepOpen);
		idle(200);
		assertFalse(edit.isFinishing());
	}
}
