package com.dornenex.android.stockquantity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The screens as the app opens them, without a server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	static final String SITES = "S1{US}Main Site{US}DEFAULT SITE{RS}S2{US}North Site{US}ALLOWED SITE{RS}";

	static <T extends Activity> T start(Class<T> type, String... extras) {
		Intent intent = new Intent();
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static GetStockActivity getStock(String sites) {
		return start(GetStockActivity.class, LoginActivity.EXTRA_USERID, "alice", LoginActivity.EXTRA_PASSWORD, "pw",
				LoginActivity.EXTRA_URL, "http://host/ifsbridge/ifs_bridge2.php", LoginActivity.EXTRA_URL_ROOT, "http://host",
				LoginActivity.EXTRA_USER_SITE_DATA, sites);
	}

	@Test
	public void siteListReturnsTheTappedSite() {
		SiteActivity site = start(SiteActivity.class, SiteActivity.EXTRA_SITE_DATA, SITES);
		ListView list = site.findViewById(R.id.listViewSite);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("North Site", list.getItemAtPosition(1));
		list.performItemClick(null, 1, 1);
		Intent result = shadowOf(site).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(site).getResultCode());
		assertEquals("S2", result.getStringExtra(SiteActivity.EXTRA_SELECTED_SITE_ID));
		assertEquals("North Site", result.getStringExtra(SiteActivity.EXTRA_SELECTED_SITE_NAME));
		assertTrue(site.isFinishing());
	}

	@Test
	public void emptySiteListReturnsNoSite() {
		SiteActivity site = start(SiteActivity.class, SiteActivity.EXTRA_SITE_DATA, "");
		ListView list = site.findViewById(R.id.listViewSite);
		assertEquals("No Data Found.", list.getItemAtPosition(0));
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(site).getResultIntent());
		assertFalse(site.isFinishing());
	}

	@Test
	public void stockResultShowsPartAndEachRow() {
		StockResultActivity result = start(StockResultActivity.class, StockResultActivity.EXTRA_SITE_DATA,
				"S1{US}P100{US}Hex bolt{US}A-01{US}1{US}25{RS}S1{US}P100{US}Hex bolt{US}B-02{US}2{US}7{RS}");
		assertEquals("P100", text(result, R.id.TextViewStockInfoBarcodeId));
		assertEquals("Hex bolt", text(result, R.id.TextViewStockInfoItemName));
		ListView list = result.findViewById(R.id.ListViewSiteData);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("B-02", ((TextView) row.findViewById(R.id.TextViewStockInfoSite)).getText().toString());
		assertEquals("2", ((TextView) row.findViewById(R.id.TextViewStockInfoLevel)).getText().toString());
		assertEquals("7", ((TextView) row.findViewById(R.id.TextViewStockInfoQuantity)).getText().toString());
	}

	@Test
	public void loginChecksEmptyFieldsAndAsksBeforeQuitting() {
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.editTextSettingUrl)).setText("localhost:8080");
		((EditText) login.findViewById(R.id.editTextUsername)).setText("alice");
		login.findViewById(R.id.imageButtonSubmit).performClick();
		String required = login.getString(R.string.error_field_required);
		assertEquals(required, ((EditText) login.findViewById(R.id.editTextPassword)).getError().toString());
		assertNull(((EditText) login.findViewById(R.id.editTextUsername)).getError());
		assertEquals(View.VISIBLE, login.findViewById(R.id.LinearLayoutCredential).getVisibility());

		login.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(quit.isShowing());
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(login.isFinishing());
	}

	@Test
	public void getStockShowsDefaultSiteAndChecksBarcode() {
		GetStockActivity stock = getStock(SITES);
		assertEquals("Site: S1 - Main Site", text(stock, R.id.textViewSettingRootUrl));
		stock.findViewById(R.id.imageButtonGetStockInfo).performClick();
		assertEquals(stock.getString(R.string.error_field_required),
				((EditText) stock.findViewById(R.id.editTextBarcodeID)).getError().toString());
		assertEquals("Site: Not Selected", text(getStock(""), R.id.textViewSettingRootUrl));
	}

	@Test
	public void scanFillsTheBarcode() {
		GetStockActivity stock = getStock(SITES);
		stock.findViewById(R.id.imageButtonSettingSelectSite).performClick();
		Intent scan = shadowOf(stock).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(stock).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "P200"));
		assertEquals("P200", text(stock, R.id.editTextBarcodeID));
	}

	@Test
	public void aboutMenuOpensAbout() {
		GetStockActivity stock = getStock(SITES);
		stock.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
		Intent next = shadowOf(stock).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
		ArrayList<View> found = new ArrayList<View>();
		about.getWindow().getDecorView().findViewsWithText(found, about.getString(R.string.about_first_paragrapgh_text), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(View.VISIBLE, found.get(0).getVisibility());
	}

	@Test
	public void credentialsChangeTheSelectedSite() {
		GetStockActivity stock = getStock(SITES);
		stock.onOptionsItemSelected(new RoboMenuItem(R.id.menu_credentials));
		Intent next = shadowOf(stock).getNextStartedActivityForResult().intent;
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
		assertEquals("http://host", text(setting, R.id.editTextSettingUrl));
		assertEquals("alice", text(setting, R.id.editTextSettingUsername));
		assertEquals("   S1 Main Site", text(setting, R.id.textViewSettingSelectSite));
		((EditText) setting.findViewById(R.id.editTextSettingPassword)).setText("");
		setting.findViewById(R.id.imageButtonSettingSelectSite).performClick();
		assertEquals(setting.getString(R.string.error_field_required), ((EditText) setting.findViewById(R.id.editTextSettingPassword)).getError().toString());

		setting.onActivityResult(0, Activity.RESULT_OK, new Intent()
				.putExtra(SiteActivity.EXTRA_SELECTED_SITE_ID, "S2").putExtra(SiteActivity.EXTRA_SELECTED_SITE_NAME, "North Site"));
		assertEquals("   S2 North Site", text(setting, R.id.textViewSettingSelectSite));
		setting.finish();
		shadowOf(stock).receiveResult(next, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
		assertEquals("Site: S2 - North Site", text(stock, R.id.textViewSettingRootUrl));
	}
}
