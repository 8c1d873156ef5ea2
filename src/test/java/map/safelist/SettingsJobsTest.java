/*
 * Robolectric tests for password change, export, import, About and the QR screen. changePw and
 * transfer reach a screen through the Settings menu, fill in its fields and press its action
 * button. The tests then check the resulting toasts and dialogs, the store file and the export
 * file on disk.
 */
package map.safelist;

import static java.util.Arrays.asList;
import static map.safelist.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	static File out() {
		// Export and import both default to this path on external storage, and transfer checks
		// that the path field shows it.
		return new File(Environment.getExternalStorageDirectory(), "SafeList/safelist.out");
	}

	/**
	 * A null current password leaves the old-password field alone, since that field is hidden
	 * while no password of one's own is set.
	 */
	static void changePw(ChangePw changePw, String current, String new1, String new2) {
		if (current != null) {
			type(changePw, R.id.OldPwString, current);
		}
		type(changePw, R.id.NewPw1String, new1);
		type(changePw, R.id.NewPw2String, new2);
		click(changePw, R.id.btnSave);
		// ChangePw closes after Save whether the change went through or was refused.
		assertTrue(changePw.isFinishing());
	}

	static void transfer(Items items, int button, Class<? extends android.app.Activity> type, boolean plain) {
		android.app.Activity screen = settings(items, button, type);
		assertEquals(out().getPath(), text(screen, button == R.id.btnExport ? R.id.ExportPath : R.id.ImportPath));
		((CheckBox) screen.findViewById(R.id.chkPlaintext)).setChecked(plain);
		click(screen, button == R.id.btnExport ? R.id.btnExportData : R.id.btnImportData);
	}

	@Test
	public void changePasswordReencryptsEveryItem() throws Exception {
		SafeList safeList = start();
		Items items = add(login(safeList, ""), "Alpha", "a notes");
		ChangePw changePw = settings(items, R.id.btnChangePw, ChangePw.class);
		assertEquals(View.GONE, changePw.findViewById(R.id.OldPwString).getVisibility());
		changePw(changePw, null, "n3w-pass", "n3w-pass");
		assertEquals("Password Updated Succesfully", ShadowToast.getTextOfLatestToast());

		// Hands SafeList the list screen's result. After that, its status line no longer reports
		// an unset password, and the empty field no longer logs in.
		shadowOf(safeList).receiveResult(items.getIntent(), 0, null);
		assertFalse(text(safeList, R.id.contents).contains("Password not set!"));
		type(safeList, R.id.MasterPw, "");
		click(safeList, R.id.btnLogin);
		assertNull(shadowOf(safeList).getNextStartedActivity());
		// A new login with the new password can read Alpha's notes, which shows the entry was
		// re-encrypted.
		items = login(start(), "n3w-pass");
		assertEquals(asList("Alpha", "Default Note"), names(items));
		assertEquals("\na notes\n\n\n", notes(items, "Alpha"));
	}

	@Test
	public void changePasswordRefusesMismatchShortWrongCurrentPasswordAndAnUnreadableEntry() throws Exception {
		Items items = login("");
		String store = read(storeFile());
		// A mismatch and a three-character password are each refused with a toast, and the store
		// stays the same.
		changePw(settings(items, R.id.btnChangePw, ChangePw.class), null, "abcd", "abce");
		assertEquals("New Passwords Don't Match!", ShadowToast.getTextOfLatestToast());
		changePw(settings(items, R.id.btnChangePw, ChangePw.class), null, "abc", "abc");
		assertEquals("New Password is too short!", ShadowToast.getTextOfLatestToast());
		assertEquals(store, read(storeFile()));

		// Sets a password of one's own; from then on the current-password field is visible.
		changePw(settings(items, R.id.btnChangePw, ChangePw.class), null, "first", "first");
		store = read(storeFile());
		ChangePw changePw = settings(items, R.id.btnChangePw, ChangePw.class);
		assertEquals(View.VISIBLE, changePw.findViewById(R.id.OldPwString).getVisibility());
		changePw(changePw, "wrong", "second", "second");
		assertEquals("Password Incorrect!", ShadowToast.getTextOfLatestToast());
		assertEquals(store, read(storeFile()));

		// Appends an entry that decrypts under the current password but is not readable as an
		// item. The whole change then fails, and the store stays exactly as it was.
		FileWriter unreadable = new FileWriter(storeFile(), true);
		unreadable.write(SimpleCrypto.encrypt("first" + SharedFunctions.nonce, "not hex,Broken") + "\r\n");
		unreadable.close();
		store = read(storeFile());
		changePw(settings(items, R.id.btnChangePw, ChangePw.class), "first", "second", "second");
		assertEquals("Password not updated!", ShadowToast.getTextOfLatestToast());
		assertEquals(store, read(storeFile()));
	}

	@Test
	public void exportWritesEncryptedCopyOrPlainTextBehindThePassword() throws Exception {
		Items items = add(add(login(""), "Alpha", "a1\na2"), "Mail, work, old", "pw");
		transfer(items, R.id.btnExport, DataExport.class, false);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Successfully exported 3 entries"));
		// The encrypted export is a byte-for-byte copy of the store.
		assertEquals(read(storeFile()), read(out()));

		transfer(items, R.id.btnExport, DataExport.class, true);
		assertTrue(read(out()).startsWith("<safelist>\r\n"));
		// In the plain-text format each name and its notes sit on their own CRLF lines between
		// header and body tags, so commas and line breaks survive.
		assertTrue(read(out()).contains("<header>\r\nAlpha\r\n</header>\r\n<body>\r\na1\r\na2\r\n</body>\r\n"));
		assertTrue(read(out()).contains("<header>\r\nMail, work, old\r\n</header>\r\n<body>\r\npw\r\n</body>\r\n"));

		// Once a password of one's own is set, plain export asks for it. A wrong answer gives an
		// ERROR dialog and writes no file.
		changePw(settings(items, R.id.btnChangePw, ChangePw.class), null, "own-pw", "own-pw");
		out().delete();
		transfer(items, R.id.btnExport, DataExport.class, true);
		answer("S3cret!");
		assertEquals("ERROR", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(out().exists());
	}

	@Test
	public void importRestoresFromEncryptedOrPlainTextFiles() throws Exception {
		Items items = add(login(""), "Alpha", "a");
		transfer(items, R.id.btnExport, DataExport.class, false);
		String exported = read(out());
		items = add(items, "Beta", "b");
		// Import replaces the store with the file, so Beta, added after the export, is gone.
		transfer(items, R.id.btnImport, DataImport.class, false);
		assertEquals("Successfully imported 2 entries.", ShadowToast.getTextOfLatestToast());
		assertEquals(exported, read(storeFile()));
		assertEquals(asList("Alpha", "Default Note"), names(login("")));

		transfer(items, R.id.btnExport, DataExport.class, true);
		longPress(items, "Alpha", "Delete");
		// Plain-text import of Alpha and Default Note brings back the deleted Alpha.
		transfer(items, R.id.btnImport, DataImport.class, true);
		assertEquals("Successfully imported 2 entries\nfrom plain text.", ShadowToast.getTextOfLatestToast());
		items = login("");
		assertEquals(asList("Alpha", "Default Note"), names(items));
		assertTrue(notes(items, "Alpha").startsWith("\na\n"));

		String store = read(storeFile());
		out().delete();
		// With the file gone, import reports it and leaves the store alone.
		transfer(items, R.id.btnImport, DataImport.class, false);
		assertEquals("Import file not found", ShadowToast.getTextOfLatestToast());
		assertEquals(store, read(storeFile()));

		DataImport folder = settings(items, R.id.btnImport, DataImport.class);
		// Using a directory as the path, or reading an encrypted file as plain text, both fail
		// with an error toast and leave the store unchanged.
		type(folder, R.id.ImportPath, out().getParent());
		click(folder, R.id.btnImportData);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: unable to import from"));
		assertEquals(store, read(storeFile()));
		transfer(items, R.id.btnExport, DataExport.class, false);
		transfer(items, R.id.btnImport, DataImport.class, true);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: unable to import from"));
		assertEquals(store, read(storeFile()));

		changePw(settings(items, R.id.btnChangePw, ChangePw.class), null, "own-pw", "own-pw");
		// With a password of one's own set, plain import asks for it, and a wrong entry is refused
		// with a dialog.
		transfer(items, R.id.btnImport, DataImport.class, true);
		answer("wrong");
		assertEquals("The master password you entered is incorrect. Please try again.", dialogMessage());
	}

	@Test
	public void aboutShowsTheManifestVersionAndTheListStillClosesWhenIdleAfterwards() {
		Items items = login("");
		About about = menu(items, R.id.about, About.class);
		assertTrue(text(about, R.id.About).contains("Version: 1.0\n"));

		// After About closes and Items reloads, the idle timeout still closes the list at 120
		// seconds.
		about.onBackPressed();
		items = back(items, about);
		idle(120);
		assertTrue(items.isFinishing());
	}

	@Test
	public void showQrShowsLabelAndImage() {
		ShowQr showQr = settings(login(""), R.id.btnShowQr, ShowQr.class);
		assertTrue(text(showQr, R.id.ShowQrText).contains("Scan this QR-Code"));
		ImageView image = (ImageView) showQr.findViewById(R.id.qr_image);
		// An image that is shown and has a positive intrinsic width means a QR picture was
		// actually set.
		assertTrue(image.isShown() && image.getDrawable().getIntrinsicWidth() > 0);
	}
}
