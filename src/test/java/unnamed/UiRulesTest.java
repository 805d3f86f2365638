package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UiRulesTest
{
	@Test
	public void newMailSoundsOnceAndShowsIconUntilAKey()
	{
		// A new status is expected to report fresh exactly once and nothing unread.
		UnreadStatus status = new UnreadStatus(3);
		assertTrue(status.consumeFresh());
		assertFalse(status.hasUnread());

		status.setCount(0, 2);
		status.setRestored(true);
		assertEquals(2, status.getCount(0));
		assertEquals(0, status.getCount(2));
		assertTrue(status.hasUnread());
		// After a restore, the first consumeFresh gives false and the next gives true.
		assertFalse(status.consumeFresh());
		assertTrue(status.consumeFresh());

		// Clearing the restore hides the unread count of 2 again.
		status.setRestored(false);
		assertFalse(status.hasUnread());
		assertTrue(status.consumeFresh());
	}
}
