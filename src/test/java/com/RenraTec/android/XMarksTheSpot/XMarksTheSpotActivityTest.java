/*
 * Robolectric tests that drive the launcher activity through its lifecycle, simulated GPS fixes,
 * button taps and options-menu picks. They check the shared static Globals coordinates, the saved
 * preferences, view visibility, toasts and the intents the activity starts. Each test begins from
 * newProcess, which zeroes Globals and takes the shadow location manager. Helpers start the
 * activity, feed a fix, tap a view, pick a menu item and read the next started intent. Tests that
 * mimic a restart call newProcess again before start, so only saved preferences can bring the spot
 * back.
 */
package com.RenraTec.android.XMarksTheSpot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XMarksTheSpotActivityTest {
	private ShadowLocationManager gps;

	@Before
	public void newProcess() {
		// Globals fields are static and outlive both activity and test, so they are zeroed here to
		// keep one test's spot or fix out of the next; zero is also the cleared value
		// assertCleared expects.
		Globals.X_LAT = Globals.X_LONG = Globals.CURRENT_LAT = Globals.CURRENT_LONG = 0;
		gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
	}

	/** Starts the activity that the manifest's launcher entry resolves to. */
	private Activity start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Resolving the launcher intent through the package manager ties the test to the manifest,
		// so a launcher entry pointing at another class fails launcherEntryStartsTheMainScreen.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo entry = app.getPackageManager().resolveActivity(main, 0);
		Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume, so its GPS listener is
		// registered before any fix is sent.
		return Robolectric.buildActivity(type, main).setup().get();
	}

	/** Hands a fix to the app's listener, a second after the last one (its minimum interval). */
	private void fix(double lat, double lng) {
		// Moving the main looper clock forward first keeps consecutive fixes in one test, such as
		// 1.5,2.5 then 3.5,4.5, at least a second apart.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// The timestamp is read after the clock moves, so the fix carries the advanced time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps.simulateLocation(location);
		// Delivery to the listener is queued on the main looper; without this idle, Globals would
		// still hold the old position when the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app, takes a fix and taps Mark. */
	private Activity markedAt(double lat, double lng) throws Exception {
		Activity activity = start();
		fix(lat, lng);
		tap(activity, R.id.imageNotSelected);
		return activity;
	}

	private void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void choose(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		// The menu must be inflated before findItem can look up the id; assertTrue then requires
		// the activity to report the item as handled.
		activity.onCreateOptionsMenu(menu);
		assertTrue(activity.onOptionsItemSelected(menu.findItem(id)));
	}

	private Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launcherEntryStartsTheMainScreen() throws Exception {
		Activity activity = start();
		assertTrue(activity instanceof XMarksTheSpotActivity);
		assertTrue(shown(activity, R.id.imageNotSelected));
		assertTrue(shown(activity, R.id.Clear));
		assertTrue(shown(activity, R.id.Help));
		assertEquals(View.GONE, activity.findViewById(R.id.imageSelected).getVisibility());
		assertEquals("GPS Enabled: gps", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNoProviderAllowedStartOpensSecuritySettings() throws Exception {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Activity activity = start();
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextStarted(activity).getAction());

		// The second start covers a secure setting with no value at all, which must also lead to
		// security settings.
		ShadowSettings.ShadowSecure.remove(Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		activity = start();
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextStarted(activity).getAction());
	}

	@Test
	public void followsTheGpsFixAndProviderState() throws Exception {
		start();
		fix(-33.86, 151.21);
		assertEquals(-33.86, Globals.CURRENT_LAT, 0);
		assertEquals(151.21, Globals.CURRENT_LONG, 0);

		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Provider-state callbacks are queued too, so the toast only appears after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Provider disabled by the user. GPS turned off", ShadowToast.getTextOfLatestToast());
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Provider enabled by the user. GPS turned on", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRotatedOrClosedScreenLeavesOneOrNoGpsListener() throws Exception {
		ActivityController<XMarksTheSpotActivity> screen =
				Robolectric.buildActivity(XMarksTheSpotActivity.class).setup();
		screen.recreate();
		// After recreate the destroyed instance's listener must be gone, leaving exactly one.
		assertEquals(1, gps.getLocationUpdateListeners().size());
		screen.destroy();
		fix(1.5, 2.5);
		// With the activity destroyed, the fix must reach no listener, so CURRENT_LAT keeps the
		// zero newProcess set.
		assertEquals(0, Globals.CURRENT_LAT, 0);
	}

	@Test
	public void markCopiesTheFixSavesItAndShowsTheRoute() throws Exception {
		Activity activity = start();
		fix(-33.86, 151.21);
		tap(activity, R.id.imageNotSelected);
		assertEquals(-33.86, Globals.X_LAT, 0);
		assertEquals(151.21, Globals.X_LONG, 0);
		// The spot is stored as floats, so the expected values are float literals; -33.86 as a
		// double would not match -33.86f exactly.
		assertEquals(151.21f, activity.getPreferences(Context.MODE_PRIVATE).getFloat("Long", 0), 0);
		assertEquals(-33.86f, activity.getPreferences(Context.MODE_PRIVATE).getFloat("Lat", 0), 0);
		assertEquals(View.GONE, activity.findViewById(R.id.imageNotSelected).getVisibility());
		assertTrue(shown(activity, R.id.imageSelected));
	}

	@Test
	public void aNewStartReadsTheSavedSpotBack() throws Exception {
		markedAt(-33.86, 151.21);
		// Zeroing Globals here means the values read below can only come from the saved
		// preferences.
		newProcess();

		Activity again = start();
		// Float literals, because the reloaded spot is the stored float widened to double.
		assertEquals(151.21f, Globals.X_LONG, 0);
		assertEquals(-33.86f, Globals.X_LAT, 0);
		assertTrue(shown(again, R.id.imageSelected));
		assertEquals(View.GONE, again.findViewById(R.id.imageNotSelected).getVisibility());
	}

	@Test
	public void routeOpensTheMapFromTheCurrentPositionToTheSpot() throws Exception {
		Activity activity = markedAt(1.5, 2.5);
		fix(3.5, 4.5);
		tap(activity, R.id.imageSelected);
		Intent map = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// saddr is the later fix 3.5,4.5 and daddr the marked spot 1.5,2.5, so the route is from
		// where the user now is to the spot.
		assertEquals("http://maps.google.com/maps?saddr=3.5,4.5&daddr=1.5,2.5", map.getDataString());
	}

	@Test
	public void clearButtonResetsTheSpotAndShowsMarkAgain() throws Exception {
		Activity activity = markedAt(1.5, 2.5);
		tap(activity, R.id.Clear);
		assertCleared(activity);
	}

	/** The spot is zero, Mark shows instead of Route, and the clear is toasted. */
	private void assertCleared(Activity activity) {
		assertEquals(0, Globals.X_LAT, 0);
		assertEquals(0, Globals.X_LONG, 0);
		assertTrue(shown(activity, R.id.imageNotSelected));
		assertEquals(View.GONE, activity.findViewById(R.id.imageSelected).getVisibility());
		assertEquals("Settings Cleared", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpButtonAndMenuItemOpenTheHelpPage() throws Exception {
		Activity activity = start();
		tap(activity, R.id.Help);
		assertHelp(nextStarted(activity));
		choose(activity, R.id.Help);
		assertHelp(nextStarted(activity));
	}

	private void assertHelp(Intent help) {
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://www.app-help.example/help", help.getDataString());
	}

	@Test
	public void menuShowsAndClearsTheSpot() throws Exception {
		Activity activity = markedAt(1.5, 2.5);
		// Show toasts the marked spot, here 1.5 and 2.5.
		choose(activity, R.id.Show);
		assertEquals("Lat:1.5 Long:2.5", ShadowToast.getTextOfLatestToast());
		choose(activity, R.id.Clear);
		assertCleared(activity);
	}

	@Test
	public void menuSettingsOpensLocationSourceSettingsForAResult() throws Exception {
		Activity activity = start();
		choose(activity, R.id.Settings);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void menuQuitSavesTheSpotForTheNextStartAndFinishes() throws Exception {
		Activity activity = start();
		// The spot is set directly, without a fix or Mark, so the reload below shows that Quit
		// itself saves whatever Globals hold.
		Globals.X_LAT = 1.5;
		Globals.X_LONG = 2.5;
		choose(activity, R.id.Quit);
		assertTrue(activity.isFinishing());
		// A fresh process and a new start must read the spot back from what Quit saved.
		newProcess();
		start();
		assertEquals(1.5, Globals.X_LAT, 0);
		assertEquals(2.5, Globals.X_LONG, 0);
	}
}
