/*
 * Robolectric tests of the login screen and of first start. They cover the store created on the
 * first run, the dialogs shown only at certain starts, the default and wrong passwords, and
 * recovery from an empty store file.
 */
package map.safelist;

import static map.safelist.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartCreatesStoreAndShowsWhatsNewOnceThenThanksOnTheHundredth() throws Exception {
		SafeList safeList = start();
		// A fresh store holds two lines separated by CRLF.
		assertEquals(2, read(storeFile()).split("\r\n").length);
		assertTrue(text(safeList, R.id.contents).startsWith("Password not set!"));
		assertTrue(dialogMessage().contains("What's new in version 1.0:"));

		ShadowAlertDialog.reset();
		// Starts 2 through 99 show no dialog; the hundredth start shows the thanks message.
		for (int usage = 2; usage < 100; usage++) {
			start();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		start();
		assertTrue(dialogMessage().startsWith("Thanks for using SafeList."));
	}

	@Test
	public void emptyFieldLogsInWithTheDefaultPassword() {
		Items items = login("");
		assertEquals(java.util.Arrays.asList("Default Note"), names(items));
		assertEquals("SafeList Items (1)", items.getTitle().toString());
	}

	@Test
	public void wrongPasswordStaysOnTheLoginScreen() {
		SafeList safeList = start();
		type(safeList, R.id.MasterPw, "guess");
		click(safeList, R.id.btnLogin);
		assertTrue(text(safeList, R.id.results).contains("assword incorrect")
				|| text(safeList, R.id.results).contains("Password Incorrect"));
		assertNull(shadowOf(safeList).getNextStartedActivity());
	}

	@Test
	public void emptyStoreIsReportedAndCreatedAgain() throws Exception {
		SafeList safeList = start();
		// Truncates the store to zero bytes. Login reports it as corrupt and stays on the login
		// screen, and the next login finds the defaults again.
		new FileOutputStream(storeFile()).close();
		click(safeList, R.id.btnLogin);
		assertTrue(text(safeList, R.id.results).contains("Password File corrupt, defaults loaded."));
		assertNull(shadowOf(safeList).getNextStartedActivity());

		assertEquals(java.util.Arrays.asList("Default Note"), names(login(safeList, "")));
	}
}
