package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

/** CORE-2: the start menu of an app with several domains. */
@RunWith(RobolectricTestRunner.class)
public class CoreStartMenuTest {
	private String domain;

	@Before
	public void rememberDomain() {
		domain = AppDomain.getAppDomainID();
	}

	@After
	public void restoreDomain() {
		AppDomain.setAppDomainID(domain);
	}

	@Test
	public void choiceLoadsThatDomain() {
		StartMenuActivity menu = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
		menu.findViewById(R.id.choiceBtn2).performClick();

		assertEquals("2", AppDomain.getAppDomainID());
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("is_sub_loading", false));
	}

	@Test
	public void otherViewsOpenTheWebsiteAndSearchIsUnavailable() {
		StartMenuActivity menu = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
		menu.onClick(menu.findViewById(R.id.linearLayout));
		Intent browser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(menu.getString(R.string.button_website), browser.getDataString());
		assertEquals(domain, AppDomain.getAppDomainID());

		menu.onSearchRequested();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(View.GONE, menu.findViewById(R.id.choiceBtn4).getVisibility());
	}
}
