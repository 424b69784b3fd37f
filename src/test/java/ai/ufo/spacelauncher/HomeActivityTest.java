/*
 * Robolectric tests that drive the home screen the way a user would and check what follows. The
 * start helper installs fake launcher apps and seeds the saved placements before the activity is
 * built, and each test then feeds touch events, advances the main looper clock and types searches.
 * The renderer's draw step is called by hand, since no GL thread runs here. Hold lengths decide
 * the mode: one second arms a launch, two seconds open editing, and lifting the finger acts on
 * that mode.
 */
package ai.ufo.spacelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * Install a launcher app for each label, save the placements
	 * (JSON as onPause writes it), then start the home screen.
	 */
	private static ActivityController<HomeActivity> start(String pos, String... labels) {
		// Each label becomes an activity in package app.<label in lower case> with a MAIN/LAUNCHER
		// filter, so Calendar is found as app.calendar.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		for (String label : labels) {
			String pkg = "app." + label.toLowerCase();
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			ActivityInfo info = pm.addActivityIfNotPresent(main);
			info.nonLocalizedLabel = label;
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(main, filter);
		}
		// commit writes synchronously, so the placements are already stored when setup runs the
		// activity through create and resume.
		RuntimeEnvironment.getApplication().getSharedPreferences("HomeActivity", 0)
				.edit().putString("pos", pos).commit();
		return Robolectric.buildActivity(HomeActivity.class).setup();
	}

	/** Start with Calendar and Maps installed and Calendar placed at the top left box */
	private static HomeActivity startPlaced() {
		// The saved point 50, 40 is the one that later touches at 60, 50 land near, which makes
		// Calendar the beam app.
		return start("[{\"name\":\"app.calendar\",\"x\":50,\"y\":40}]", "Calendar", "Maps").get();
	}

	private static void touch(HomeActivity activity, int action, float x, float y) {
		// Events go to the view group's first child, with a down time of 0 and no meta state.
		activity.viewGroup.getChildAt(0).dispatchTouchEvent(
				MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** The activity's renderer, its surface made as the GL thread would */
	private static HomeRenderer surface(HomeActivity activity) {
		// Null GL arguments are passed, as the renderer ignores them. onSurfaceChanged must follow
		// so put() divides by the real width and height rather than 1.
		activity.mRenderer.onSurfaceCreated(null, null);
		activity.mRenderer.onSurfaceChanged(null, activity.mWidth, activity.mHeight);
		return activity.mRenderer;
	}

	private static void idle(long millis) {
		// Advancing the paused main looper also moves SystemClock, so delayed posts fire and the
		// renderer sees the elapsed time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Hold the finger down at x, y for the given time */
	private static void hold(HomeActivity activity, float x, float y, long millis) {
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		idle(millis);
	}

	private static void search(HomeActivity activity, String text) {
		activity.editText.setText(text);
		activity.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private static String launched(HomeActivity activity) {
		// This consumes the recorded intent, so a second call only sees a later launch, and it
		// returns null when nothing was started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getPackageName();
	}

	private static AppDetail placed(HomeActivity activity, int i) {
		return activity.pos.get(i);
	}

	/**
	 * A hand-drawn circle around 160, 235, from and to 260, 235:
	 * anticlockwise on the screen, a little flat.
	 */
	private static void circle(HomeActivity activity) {
		for (int i = 1; i <= 32; i++) {
			// Steps of -π/16 make 32 steps round one full turn, ending back at angle 0. The
			// negative sine first moves y up the screen, which is anticlockwise there. Radii of
			// 100 and 80 flatten the circle.
			double a = -Math.PI * i / 16;
			touch(activity, MotionEvent.ACTION_MOVE,
					160 + 100 * (float) Math.cos(a), 235 + 80 * (float) Math.sin(a));
		}
		touch(activity, MotionEvent.ACTION_UP, 260, 235);
	}

	@Test
	public void start() {
		HomeActivity activity = start("[]", "Calendar", "Maps").get();
		ListAdapter suggestions = activity.editText.getAdapter();
		String labels = "";
		for (int i = 0; i < suggestions.getCount(); i++) {
			labels += suggestions.getItem(i) + ";";
		}
		// The suggestions only need to contain both labels, whatever their order or other entries.
		assertTrue(labels, labels.contains("Calendar;") && labels.contains("Maps;"));
	}

	@Test
	public void fpsShowsFramesOfEachSecond() {
		HomeActivity activity = start("[]").get();
		HomeRenderer renderer = surface(activity);
		for (int i = 0; i < 25; i++) {
			// After 25 frames spaced 40 ms apart, 1000 ms have passed, which reaches the
			// renderer's one-second mark on the last frame.
			idle(40);
			renderer.onDrawFrame(null);
		}
		// idle(0) runs the setText that was posted to the UI thread.
		idle(0);
		assertEquals("FPS: 25", activity.mFPSView.getText().toString());
	}

	@Test
	public void discGrowsWhileFingerIsDown() {
		HomeActivity activity = start("[]").get();
		HomeRenderer renderer = surface(activity);
		hold(activity, 150, 200, 500);
		renderer.onDrawFrame(null);
		// The growth per millisecond is the largest radius divided by 1000. So 500 ms giving 0.025
		// means the largest radius is 0.05.
		assertEquals(0.025f, renderer.radius, 0.001f);
		idle(1000);
		renderer.onDrawFrame(null);
		// A further 1000 ms would give 0.075, so the radius is clamped at 0.05.
		assertEquals(0.05f, renderer.radius, 0f);
		touch(activity, MotionEvent.ACTION_UP, 150, 200);
		idle(500);
		renderer.onDrawFrame(null);
		assertEquals(0f, renderer.radius, 0f);
	}

	@Test
	public void circleTogglesBoxes() {
		HomeActivity activity = startPlaced();
		assertTrue(activity.mGestureLibrary.load());
		View box = placed(activity, 0).tv;
		// The down point 260, 235 is where circle() starts and ends.
		touch(activity, MotionEvent.ACTION_DOWN, 260, 235);
		circle(activity);
		assertEquals(View.VISIBLE, box.getVisibility());
		touch(activity, MotionEvent.ACTION_DOWN, 260, 235);
		circle(activity);
		assertEquals(View.INVISIBLE, box.getVisibility());
		// An aiming drag is no gesture
		touch(activity, MotionEvent.ACTION_DOWN, 40, 300);
		for (int x = 60; x <= 300; x += 20) {
			touch(activity, MotionEvent.ACTION_MOVE, x, 300);
		}
		touch(activity, MotionEvent.ACTION_UP, 300, 300);
		assertEquals(View.INVISIBLE, box.getVisibility());
		// Nor is a circle while editing: a free box goes to edit after one second
		hold(activity, 260, 235, 1000);
		// Mode 2 is reached on an empty spot here, unlike the beam app case, which needs two
		// seconds.
		assertEquals(2, activity.hold);
		circle(activity);
		assertEquals(View.INVISIBLE, box.getVisibility());
	}

	@Test
	public void beamAimsAtPlacedApp() {
		HomeActivity activity = startPlaced();
		touch(activity, MotionEvent.ACTION_DOWN, 60, 50);
		assertSame(placed(activity, 0), activity.beamApp);
		// Aiming at an app narrows the beam below the minimum width. With no app aimed at, the
		// width sits exactly at that minimum.
		assertTrue(activity.mRenderer.beamWidth < activity.beamWidthMin);
		touch(activity, MotionEvent.ACTION_MOVE, 300, 450);
		assertNull(activity.beamApp);
		assertEquals(activity.beamWidthMin, activity.mRenderer.beamWidth, 0f);
	}

	@Test
	public void holdLaunchesBeamApp() {
		HomeActivity activity = startPlaced();
		hold(activity, 60, 50, 1000);
		assertEquals(1, activity.hold);
		// The vibration on reaching mode 1 lasts 25 ms, and the one on mode 2 lasts 50 ms.
		assertEquals(25, shadowOf(activity.myVib).getMilliseconds());
		touch(activity, MotionEvent.ACTION_UP, 60, 50);
		assertEquals("app.calendar", launched(activity));
		// After a further second the hold mode falls back to 0.
		idle(1000);
		assertEquals(0, activity.hold);
	}

	@Test
	public void longerHoldEditsBeamApp() {
		HomeActivity activity = startPlaced();
		AppDetail calendar = placed(activity, 0);
		hold(activity, 60, 50, 2000);
		assertEquals(2, activity.hold);
		assertEquals(50, shadowOf(activity.myVib).getMilliseconds());
		assertEquals(View.VISIBLE, activity.editText.getVisibility());
		assertEquals("Calendar", activity.editText.getText().toString());
		touch(activity, MotionEvent.ACTION_MOVE, 250, 300);
		assertEquals(250f, calendar.x, 0f);
		assertEquals(300f, calendar.y, 0f);
		// The box is dragged with the finger; its left edge, 212, is 38 pixels left of the
		// finger's 250.
		assertEquals(212f, calendar.tv.getX(), 0f);
	}

	@Test
	public void searchPlacesAppByName() {
		HomeActivity activity = startPlaced();
		hold(activity, 250, 300, 1000);
		touch(activity, MotionEvent.ACTION_UP, 250, 300);
		// A hold on an empty spot opens the search box with no text.
		assertEquals("", activity.editText.getText().toString());
		search(activity, "zzz");
		assertEquals(1, activity.pos.size());
		assertNull(launched(activity));
		// "MAP" still finds Maps, so the match ignores case and needs only part of the label.
		search(activity, "MAP");
		AppDetail maps = placed(activity, 1);
		assertEquals("app.maps", maps.name);
		assertEquals(250f, maps.x, 0f);
		assertEquals(300f, maps.y, 0f);
		assertEquals("app.maps", launched(activity));
		// Searching a placed app's name moves it, box and all
		idle(1000);
		hold(activity, 150, 200, 1000);
		touch(activity, MotionEvent.ACTION_UP, 150, 200);
		search(activity, "cal");
		// Moving Calendar puts it after Maps in the list, and its box stays attached to the view.
		AppDetail calendar = placed(activity, 1);
		assertEquals(150f, calendar.x, 0f);
		assertTrue(calendar.tv.getParent() != null);
	}

	@Test
	public void searchReplacesBeamApp() {
		HomeActivity activity = startPlaced();
		hold(activity, 60, 50, 2000);
		touch(activity, MotionEvent.ACTION_UP, 60, 50);
		search(activity, "maps");
		// Searching after editing the beam app swaps it for the found app, so the count stays at
		// 1.
		assertEquals(1, activity.pos.size());
		AppDetail maps = placed(activity, 0);
		assertEquals("app.maps", maps.name);
		// Searching the beam app's own label keeps its box
		idle(1000);
		hold(activity, 60, 50, 2000);
		touch(activity, MotionEvent.ACTION_UP, 60, 50);
		search(activity, "Maps");
		// The same object is kept rather than a new placement.
		assertSame(maps, placed(activity, 0));
		assertTrue(maps.tv.getParent() != null);
	}

	@Test
	public void emptySearchRemovesBeamApp() {
		HomeActivity activity = startPlaced();
		View box = placed(activity, 0).tv;
		hold(activity, 60, 50, 2000);
		touch(activity, MotionEvent.ACTION_UP, 60, 50);
		search(activity, "");
		assertTrue(activity.pos.isEmpty());
		// An empty search removes both the placement and its box.
		assertNull(box.getParent());
	}

	@Test
	public void placementsPersist() {
		ActivityController<HomeActivity> controller = start(
				"[{\"name\":\"app.gone\",\"x\":1,\"y\":2},"
				+ "{\"name\":\"app.calendar\",\"x\":50,\"y\":40}]", "Calendar");
		// Pausing writes the placements and resuming reads them back. The entry app.gone has no
		// installed app, so it is dropped.
		controller.pause().resume();
		HomeActivity activity = controller.get();
		assertEquals(1, activity.pos.size());
		assertEquals("app.calendar", placed(activity, 0).name);
		assertEquals(50f, placed(activity, 0).x, 0f);
		assertEquals(40f, placed(activity, 0).y, 0f);
	}

	@Test
	public void searchBoxStaysAboveKeyboard() {
		HomeActivity activity = startPlaced();
		// A keyboard over the lower 200 pixels: here the visible frame is the display's
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(activity.mHeight - 200);
		hold(activity, 250, activity.mHeight - 100, 1000);
		// A hold 100 pixels above the bottom would fall under the keyboard, so the whole group
		// moves up.
		assertTrue(activity.viewGroup.getY() < 0);
		touch(activity, MotionEvent.ACTION_UP, 250, activity.mHeight - 100);
		hold(activity, 250, 100, 1000);
		// A hold near the top puts the group back at 0.
		assertEquals(0f, activity.viewGroup.getY(), 0f);
	}
}
