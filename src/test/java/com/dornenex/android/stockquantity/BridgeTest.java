package com.dornenex.android.stockquantity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bridge.BridgeServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Sign-in, site and stock jobs through the stand-in bridge, the app driven through its views. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	private BridgeServer mBridge;

	@Before
	public void startBridge() throws Exception {
		mBridge = new BridgeServer(0);
	}

	@After
	public void stopBridge() throws Exception {
		mBridge.stop();
	}

	/** Waits for a task's background work, handing its result to the main looper. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	static boolean answered(Activity activity, int... fields) {
		for (int field : fields) {
			if (((EditText) activity.findViewById(field)).getError() != null) {
				return true;
			}
		}
		return shadowOf(activity).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null;
	}

	static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/** Starts the app as the launcher does and signs in. */
	LoginActivity signIn(String address, String user, String password) throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		type(login, R.id.editTextSettingUrl, address);
		type(login, R.id.editTextUsername, user);
		type(login, R.id.editTextPassword, password);
		login.findViewById(R.id.imageButtonSubmit).performClick();
		await(() -> answered(login, R.id.editTextSettingUrl, R.id.editTextPassword));
		return login;
	}

	GetStockActivity signedIn(String user, String password) throws InterruptedException {
		Intent next = shadowOf(signIn("http://localhost:" + mBridge.port(), user, password)).getNextStartedActivity();
		return Robolectric.buildActivity(GetStockActivity.class, next).setup().get();
	}

	static Activity getStock(final GetStockActivity stock, String part) throws InterruptedException {
		type(stock, R.id.editTextBarcodeID, part);
		stock.findViewById(R.id.imageButtonGetStockInfo).performClick();
		await(() -> answered(stock));
		Intent next = shadowOf(stock).getNextStartedActivity();
		return next == null ? null : Robolectric.buildActivity(StockResultActivity.class, next).setup().get();
	}

	static String row(Activity result, int position) {
		ListView list = result.findViewById(R.id.ListViewSiteData);
		View row = list.getAdapter().getView(position, null, list);
		return ScreensTest.text(result, R.id.TextViewStockInfoBarcodeId) + " "
				+ ((TextView) row.findViewById(R.id.TextViewStockInfoSite)).getText() + " "
				+ ((TextView) row.findViewById(R.id.TextViewStockInfoLevel)).getText() + " "
				+ ((TextView) row.findViewById(R.id.TextViewStockInfoQuantity)).getText();
	}

	@Test
	public void signInOpensTheDefaultSite() throws Exception {
		GetStockActivity stock = signedIn("alice", "alice123");
		assertEquals("Site: 100 - Main Warehouse", ScreensTest.text(stock, R.id.textViewSettingRootUrl));
		GetStockActivity carol = signedIn("carol", "carol123");
		assertEquals("Site: Not Selected", ScreensTest.text(carol, R.id.textViewSettingRootUrl));
		assertEquals("Planner", carol.getIntent().getStringExtra(LoginActivity.EXTRA_USER_INFO));
		assertEquals("", carol.getIntent().getStringExtra(LoginActivity.EXTRA_USER_DIVISION));
	}

	@Test
	public void signInKeepsATypedSchemeAndOtherwiseUsesHttps() throws Exception {
		LoginActivity login = signIn("HTTP://localhost:" + mBridge.port(), "alice", "alice123");
		assertEquals(GetStockActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		for (String scheme : new String[] {"", "https://"}) {
			ShadowAlertDialog.reset();
			signIn(scheme + "localhost:" + mBridge.port(), "alice", "alice123");
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("SSL"));
		}
	}

	@Test
	public void signInMarksWrongPasswordAndUnknownServer() throws Exception {
		LoginActivity login = signIn("http://localhost:" + mBridge.port(), "alice", "wrong");
		assertEquals(login.getString(R.string.error_incorrect_password),
				((EditText) login.findViewById(R.id.editTextPassword)).getError().toString());
		login = signIn("http://localhost:" + mBridge.port() + "/nothing", "alice", "alice123");
		assertEquals(login.getString(R.string.error_server_not_found),
				((EditText) login.findViewById(R.id.editTextSettingUrl)).getError().toString());
	}

	@Test
	public void stockOfAPartAtTheSelectedSite() throws Exception {
		GetStockActivity stock = signedIn("alice", "alice123");
		Activity result = getStock(stock, "P1001");
		assertEquals("Hex bolt M8", ScreensTest.text(result, R.id.TextViewStockInfoItemName));
		assertEquals(2, ((ListView) result.findViewById(R.id.ListViewSiteData)).getAdapter().getCount());
		assertEquals("P1001 A-01-01 1 120", row(result, 0));
		assertEquals("P1001 B-02-03 2 35", row(result, 1));

		assertEquals(null, getStock(stock, "P9999"));
		AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notFound).getMessage().toString().startsWith("Stock data not found"));
	}

	@Test
	public void pickedSiteIsUsedForTheNextLookup() throws Exception {
		GetStockActivity stock = signedIn("alice", "alice123");
		stock.onOptionsItemSelected(new RoboMenuItem(R.id.menu_credentials));
		Intent credentials = shadowOf(stock).getNextStartedActivity();
		final SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, credentials).setup().get();
		setting.findViewById(R.id.imageButtonSettingSelectSite).performClick();
		await(() -> answered(setting, R.id.editTextSettingUrl, R.id.editTextSettingPassword));
		Intent sites = shadowOf(setting).getNextStartedActivity();
		SiteActivity site = Robolectric.buildActivity(SiteActivity.class, sites).setup().get();
		ListView list = site.findViewById(R.id.listViewSite);
		assertEquals("Main Warehouse", list.getItemAtPosition(0));
		list.performItemClick(null, 1, 1);
		shadowOf(setting).receiveResult(sites, shadowOf(site).getResultCode(), shadowOf(site).getResultIntent());
		setting.finish();
		shadowOf(stock).receiveResult(credentials, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
		assertEquals("Site: 200 - North Depot", ScreensTest.text(stock, R.id.textViewSettingRootUrl));

		Activity result = getStock(stock, "P1001");
		assertEquals(1, ((ListView) result.findViewById(R.id.ListViewSiteData)).getAdapter().getCount());
		assertEquals("P1001 C-01-01 1 60", row(result, 0));
		stock.onOptionsItemSelected(new RoboMenuItem(R.id.menu_credentials));
		assertEquals("http://localhost:" + mBridge.port(), shadowOf(stock).getNextStartedActivity().getStringExtra(GetStockActivity.EXTRA_URL));
	}

	@Test
	public void settingsUseTheTypedCredentials() throws Exception {
		final SettingActivity setting = ScreensTest.start(SettingActivity.class,
				GetStockActivity.EXTRA_URL, "", GetStockActivity.EXTRA_USERID, "", GetStockActivity.EXTRA_PASSWORD, "");
		type(setting, R.id.editTextSettingUrl, "http://localhost:" + mBridge.port());
		type(setting, R.id.editTextSettingUsername, "bob");
		type(setting, R.id.editTextSettingPassword, "bob123");
		setting.findViewById(R.id.imageButtonSettingSelectSite).performClick();
		await(() -> answered(setting, R.id.editTextSettingUrl, R.id.editTextSettingUsername, R.id.editTextSettingPassword));
		Intent sites = shadowOf(setting).getNextStartedActivity();
		assertEquals("200{US}North Depot{US}DEFAULT SITE{RS}", sites.getStringExtra(SiteActivity.EXTRA_SITE_DATA));
	}
}
