/*
 * Uses a plain Activity as the Context to check AuthManager.isAuthorized against what Credentials
 * holds. Item 7500 has AccessLevel 2 and item 7501 has none. The checks run before login, with
 * role 1, with role 2, and after clearLoginCredentials, which must leave no member, role 0 and a
 * null member id.
 */
package com.zenvevia.amp.lib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenvevia.amp.lib.CoreContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

/** Access levels of items against the role of the logged-in member; logging out. */
@RunWith(RobolectricTestRunner.class)
public class ShellAccessTest {

	@Before
	public void emptyDatabase() {
		CoreContent.emptyDatabase();
	}

	@After
	public void resetInjector() {
		RoboGuice.util.reset();
	}

	@Test
	public void accessLevelIsComparedWithTheMembersRole() {
		Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
		CoreContent.item(7500, "Members only", "page", "", -1, 0);
		CoreContent.iep(7500, "AccessLevel", "2");
		CoreContent.item(7501, "Public", "page", "", -1, 0);

		assertFalse(Credentials.isLoggedIn(ctx));
		// Logged out, the item with an access level is refused, while the item without one is
		// allowed.
		assertFalse(AuthManager.isAuthorized(ctx, 7500));
		assertTrue(AuthManager.isAuthorized(ctx, 7501));

		Credentials.storeLoginInfo(ctx, "1001", "1234");
		Credentials.storeLoginCredentials(ctx, "Pat Member", 1);
		assertTrue(Credentials.isLoggedIn(ctx));
		// Role 1 is below level 2, so access is refused; after the role is stored as 2, the two
		// are equal and access is granted.
		assertFalse(AuthManager.isAuthorized(ctx, 7500));
		Credentials.storeLoginCredentials(ctx, "Pat Member", 2);
		assertTrue(AuthManager.isAuthorized(ctx, 7500));

		// logging out without "remember me" forgets the member
		Credentials.clearLoginCredentials(ctx);
		assertFalse(Credentials.isLoggedIn(ctx));
		// A cleared login reads back as role 0 and a null member id.
		assertEquals(0, Credentials.getLoggedInRole(ctx));
		assertNull(Credentials.getMemberId(ctx));
	}
}
