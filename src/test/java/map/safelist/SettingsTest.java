/*
 * Checks the Settings timeout dialog end to end. The value 5 is stored, then an empty entry leaves
 * it at 5, and the reloaded list survives 4 idle seconds but closes at 5.
 */
package map.safelist;

import static map.safelist.Screens.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void timeoutSetInSettingsClosesItemsAfterThatManyIdleSeconds() {
		Items items = login("");
		Settings settings = menu(items, R.id.settings, Settings.class);
		click(settings, R.id.btnSetTimeout);
		answer("5");
		click(settings, R.id.btnSetTimeout);
		answer("");
		settings.onBackPressed();

		items = back(items, settings);
		idle(4);
		assertFalse(items.isFinishing());
		idle(1);
		assertTrue(items.isFinishing());
	}
}
