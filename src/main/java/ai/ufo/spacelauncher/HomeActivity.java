/*
 * Lists launcher apps, lets the user pin each one to a cell of a three by six screen grid, and
 * launches or repositions pinned apps by press and hold. Touch coordinates arrive in x and y from
 * the surface view, and posBeam picks the pinned app whose cell contains the touch. A chain of
 * delayed runnables (runLaunch, then runEdit, then runInvisible) moves hold from 0 to 2 and back
 * to 0. Releasing at hold 1 launches the target; at hold 2 an autocomplete search box pins the
 * matching app at the touch point. Pinned positions live in pos, are saved as JSON in preferences
 * on pause and are restored on resume.
 */
package ai.ufo.spacelauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStore;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Activity for Home screen.
public class HomeActivity extends Activity {

	static final String TAG = "HomeActivity";

	private GLSurfaceView mGLView;
	/**
	 * Created and assigned by the OpenGLSurfaceView constructor; posBeam and runInvisible write
	 * its beam and beamWidth.
	 */
	HomeRenderer mRenderer;

	private Context context;
	TextView mFPSView;

	/**
	 * Overlay holding one TextView per pinned app, stacked above the GL view.
	 */
	private RelativeLayout mAppsView;
	RelativeLayout viewGroup;

	private PackageManager manager;
	/**
	 * Every launcher activity found by loadApps; rebuilt on each resume, so its AppDetail objects
	 * are new each time.
	 */
	private List<AppDetail> apps;
	/**
	 * Apps that have a position, in insertion order; savePos writes them in this order, and
	 * posBeam lets the last entry in a cell win.
	 */
	List<AppDetail> pos;
	private SharedPreferences sharedPref;

	Handler handler = new Handler();
	Vibrator myVib;
	GestureLibrary mGestureLibrary;
	static final float MIN_PREDICTION_SCORE = 1.0f;

	/**
	 * Pinned app whose grid cell holds the current touch, or null; set by posBeam and cleared by
	 * runInvisible.
	 */
	AppDetail beamApp;
	/**
	 * Previous target, so posBeam restarts the hold timer only when the target changes.
	 */
	private AppDetail lastBeamApp;
	/**
	 * Latest touch point in view pixels, written by OpenGLSurfaceView before it calls posBeam.
	 */
	float x, y;
	boolean up;
	int mWidth, mHeight;
	/**
	 * Minimum move in pixels on either axis for a move event to add a stroke point.
	 */
	static final int TOUCH_TOLERANCE = 3;
	float mPreviousX;
	float mPreviousY;
	/**
	 * Whether pinned-app boxes are shown; the gesture branch of the touch handler flips it.
	 */
	boolean reveal;
	/**
	 * Points of the current stroke from down to up, cleared after recognition.
	 */
	final ArrayList<GesturePoint> mStrokeBuffer = new ArrayList<GesturePoint>(100);
	AutoCompleteTextView editText;

	int hold = 0;  // Hold state, 0 -> no hold, 1 -> launch ready, 2 -> edit ready

	/**
	 * Renderer values set at touch down, release and hide; beamWidth narrows from beamWidthMin
	 * toward beamWidthMax as the touch nears a pinned app.
	 */
	float radiusMin = 0f;
	float radiusMax = 0.05f;
	float beamMin = 0f;
	float beamMax = 1f;
	float beamWidthMin = 40;
	float beamWidthEdit = 20;
	private float beamWidthMax = 10;
	private float beamWidthLaunch = 1.2f;

	/**
	 * Horizontal gap in pixels between the finger and the search box.
	 */
	float textOffset = 160f;

	/** Remove the position boxes of all apps */
	private void clearApps() {
		// Views must be removed here because onResume builds new AppDetail objects, and old views
		// left in mAppsView would have nothing referring to them.
		for (int i = 0; i < apps.size(); i++) {
			clearTv(apps.get(i));
		}
	}

	final void clearTv(AppDetail appd) {
		if (appd.tv != null) {
			mAppsView.removeView(appd.tv);
			// Nulling tv makes a repeated call do nothing and tells posApp to build a new view.
			appd.tv = null;
		}
	}

	/** Colour positioning square position for given app coordinates */
	private int colourBox(float appx, float appy) {
		// Calculate box colour
		int red = Math.round(appx / mWidth * 255);
		// Red grows left to right and green grows bottom to top, each scaled to 0..255 of the
		// screen; e.g. appx 540 on a 1080 wide screen gives red 128 (127.5 rounded), and appy 1920
		// on a 1920 high screen gives green 0.
		int green = Math.round((mHeight - appy) / mHeight * 255);
		int blue = 128;
		return Color.argb(128, red, green, blue);
	}

	/** Create position box for app coordinates */
	private TextView createTv(AppDetail appd) {
		TextView tv = new TextView(context);
		// Hidden until posReveal shows it; place and size come later from posTv, which callers run
		// right after.
		tv.setVisibility(View.INVISIBLE);
		tv.setText(appd.label);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		tv.setGravity(Gravity.CENTER);
		mAppsView.addView(tv, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return tv;
	}

	/** Launch an app */
	final void launchApp(AppDetail appd) {
		// Null comes from posApp finding no match, and then nothing launches; the search box and
		// app boxes are hidden before the app starts.
		if (appd != null) {
			editText.setVisibility(View.INVISIBLE);
			posReveal(false);
			// name holds a package name, so this starts that package's default launch activity.
			Intent launchIntent = manager.getLaunchIntentForPackage(appd.name);
			startActivity(launchIntent);
		}
	}

	/** Load apps from package manager */
	private void loadApps() {
		manager = getPackageManager();
		apps = new ArrayList<AppDetail>();
		// MAIN plus LAUNCHER finds what a launcher shows; a package with several such activities
		// yields several entries with the same name.
		Intent i = new Intent(Intent.ACTION_MAIN, null);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		// Built in the same order as apps and used as the search box's suggestions.
		List<String> labels = new ArrayList<String>();
		List<ResolveInfo> availableActivities = manager.queryIntentActivities(i, 0);
		for (ResolveInfo ri : availableActivities) {
			AppDetail app = new AppDetail();
			app.label = ri.loadLabel(manager).toString();
			app.name = ri.activityInfo.packageName;
			apps.add(app);
			labels.add(app.label);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				context, android.R.layout.simple_list_item_1, labels);
		editText.setAdapter(adapter);
	}

	/** Load app position from preferences, matching saved positions with current apps */
	private void loadPos() {
		pos = new ArrayList<AppDetail>();
		// With no saved value the default empty array pins nothing.
		String posString = sharedPref.getString("pos", "[]");
		// On a JSON error the remaining entries are skipped, while those already matched stay in
		// pos.
		try {
			JSONArray posJSON = new JSONArray(posString);
			for (int i = 0; i < posJSON.length(); i++) {
				JSONObject jo = posJSON.getJSONObject(i);
				String appName = jo.optString("name");
				for (int j = 0; j < apps.size(); j++) {
					AppDetail appd = apps.get(j);
					// Each saved entry attaches to the first app with the same package name;
					// entries for packages no longer listed are dropped and are not saved again.
					if (appd.name.equals(appName)) {
						// optString gives the stored number as text, which is parsed back to a
						// float.
						appd.x = Float.parseFloat(jo.optString("x"));
						appd.y = Float.parseFloat(jo.optString("y"));
						appd.tv = createTv(appd);
						pos.add(appd);
						posTv(appd);
						break;
					}
				}
			}
		} catch (JSONException e) {
		}
	}

	/** Position an app using the soft keyboard */
	final AppDetail posApp(String app) {
		AppDetail appMatch = null;  // Match the first app with the search string
		for (int i = 0; i < apps.size(); i++) {
			AppDetail appd = apps.get(i);
			String label = appd.label;
			// Case-insensitive substring match in apps order, e.g. "cam" matches "Camera"; the
			// matched label then replaces the typed text.
			if (label.toLowerCase().contains(app.toLowerCase())) {
				editText.setText(label);
				// The app is pinned at the last touch point.
				appd.x = x;
				appd.y = y;
				// The app that was under the beam loses its place, so the cell keeps only the new
				// app; beamApp was taken from pos by posBeam.
				if (beamApp != null) {
					clearTv(beamApp);
					pos.remove(pos.indexOf(beamApp));
				}
				// If the matched app was pinned elsewhere, its old box and entry go, so it appears
				// once in pos.
				int index = pos.indexOf(appd);
				if (index >= 0) {
					// Clear the current app launch preview out of the way
					clearTv(appd);
					pos.remove(pos.indexOf(appd));
				}
				// After either clearTv above the app has no view, so one is built.
				if (appd.tv == null) {
					appd.tv = createTv(appd);
				}
				// Appended last, so posBeam picks it over any other entry in the same cell.
				pos.add(appd);
				posTv(appd);
				appMatch = appd;
				break;
			}
		}
		return appMatch;
	}

	/** Mark the beam app ready to launch, then schedule edit mode */
	Runnable runLaunch = new Runnable() {
		@Override
		public void run() {
			// Fires one second after touch down or after the beam target changes.
			hold = 1;
			handler.removeCallbacks(runEdit);
			// With no app under the touch, edit mode follows at once; otherwise posBeam reruns
			// with hold set, which narrows the beam by beamWidthLaunch, and edit mode waits one
			// more second.
			if (beamApp == null) {
				handler.postDelayed(runEdit, 0);
			} else {
				posBeam();
				handler.postDelayed(runEdit, 1000);
				myVib.vibrate(25);
			}
		}
	};

	/** Edit app - show the search box to position the app with the soft keyboard */
	Runnable runEdit = new Runnable() {
		@Override
		public void run() {
			// The search box is prefilled with the target's label, or empty for a free cell, and
			// hides after five seconds unless tapped or submitted.
			hold = 2;
			if (beamApp != null) {
				editText.setText(beamApp.label);
			} else {
				editText.setText("");
			}
			editText.setVisibility(View.VISIBLE);
			handler.removeCallbacks(runInvisible);
			handler.postDelayed(runInvisible, 5000);
			myVib.vibrate(50);
		}
	};

	/** Clear the soft keyboard */
	Runnable runInvisible = new Runnable() {
		@Override
		public void run() {
			// Back to idle; the focus turned off here is turned on again by the search box's touch
			// listener on the next tap.
			hold = 0;
			beamApp = null;
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			editText.setVisibility(View.INVISIBLE);
			editText.setFocusable(false);
			mRenderer.beam = beamMin;
		}
	};

	/** Position application in the beam */
	final void posBeam() {
		// diff starts above any on-screen Manhattan distance, so with pos empty the beam keeps
		// beamWidthMin.
		float diff = mWidth + mHeight;
		float minDist = mWidth / 2;  // Need at least this much clearance
		for (int i = 0; i < pos.size(); i++) {
			AppDetail appd = pos.get(i);
			float dx = x - appd.x;
			float dy = y - appd.y;
			if (dx < 0) {
				dx = 0 - dx;
			}
			if (dy < 0) {
				dy = 0 - dy;
			}
			// Manhattan distance to each pinned app; diff keeps the smallest.
			float dist = dx + dy;
			if (dist < diff) {
				diff = dist;
			}
		}
		// Within half a screen width the width shrinks linearly; e.g. width 1080 gives minDist
		// 540, and diff 270 gives 40 - 0.5 * 30 = 25, or 40 - 1.2 * 15 = 22 once hold is set.
		if (diff < minDist) {
			float multiplier = 1f;
			if (hold > 0) {
				multiplier = beamWidthLaunch;
			}
			mRenderer.beamWidth = beamWidthMin - multiplier * ((minDist - diff) / minDist * (beamWidthMin - beamWidthMax));
		} else {
			mRenderer.beamWidth = beamWidthMin;
		}

		// Find an existing app to launch
		Rect box = posBox(x, y);
		AppDetail app = null;
		for (int i = 0; i < pos.size(); i++) {
			AppDetail appd = pos.get(i);
			Rect box2 = posBox(appd.x, appd.y);
			if (box2.equals(box)) {
				app = appd;
			}
		}
		beamApp = app;
		// Only a change of target restarts the chain, so resting in one cell lets runLaunch fire
		// one second after entering it.
		if (beamApp != lastBeamApp) {
			// Restart timer
			lastBeamApp = beamApp;
			hold = 0;
			editText.setVisibility(View.INVISIBLE);
			handler.removeCallbacks(runLaunch);
			handler.removeCallbacks(runEdit);
			handler.removeCallbacks(runInvisible);
			handler.postDelayed(runLaunch, 1000);
		}
	}

	/** Determine position box coordinates for given app coordinates */
	private Rect posBox(float appx, float appy) {
		// Calculate box position
		int x=0;
		int y=0;
		int boxWidth = Math.round(mWidth/3);
		// The +1 makes six rows reach at least the full height, e.g. 1920 / 6 = 320, so rows are
		// 321 high and cover 1926.
		int boxHeight = Math.round(mHeight/6)+1;

		// Bounds are strict, so a point on an edge matches no cell: an unmatched column leaves x
		// at the last column and y at 0, an unmatched row leaves y at the last row. E.g. 1080 by
		// 1920 and point (500, 700) give column x 360, row y 642.
		for (int i=0; i<3; i++) {
			x=i*boxWidth;
			if (appx>x && appx<((i+1)*(boxWidth))) {
				for (int j=0; j<6; j++) {
					y=j*boxHeight;
					if (appy>y && appy<((j+1)*(boxHeight))) {
						break;
					}
				}
				break;
			}
		}

		// right and bottom carry width and height, not edges; posTv reads them as sizes, and
		// posBeam compares all four to match cells.
		return new Rect(x, y, boxWidth, boxHeight);
	}

	/** Reveal positions of apps */
	final void posReveal(boolean reveal) {
		this.reveal = reveal;
		for (int i = 0; i < pos.size(); i++) {
			AppDetail appd = pos.get(i);
			if (appd.tv != null) {
				// Only pinned apps with a view are affected.
				appd.tv.setVisibility(this.reveal ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	/** Display position at given app coordinates */
	final void posTv(AppDetail appd) {
		// appd.tv must be non-null; the box fills the whole grid cell, while its colour follows
		// the exact point.
		Rect box = posBox(appd.x, appd.y);
		TextView tv = appd.tv;
		tv.setX(box.left);
		tv.setY(box.top);
		tv.setWidth(box.right);
		tv.setHeight(box.bottom);
		tv.setBackgroundColor(colourBox(appd.x, appd.y));
		tv.invalidate();
	}

	/** Save position so activity cycle does not wipe out position */
	private void savePos() {
		// Entries follow pos order; a JSONException stops adding entries, and what was built so
		// far is still saved.
		JSONArray val = new JSONArray();
		try {
			for (int i = 0; i < pos.size(); i++) {
				AppDetail appd = pos.get(i);
				JSONObject jo = new JSONObject();
				jo.put("name", appd.name);
				jo.put("x", appd.x);
				jo.put("y", appd.y);
				val.put(jo);
			}
		} catch (JSONException e) {
		}
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("pos", val.toString());
		// apply writes in the background, so onPause does not wait on storage.
		editor.apply();
	}

	// Activity lifecycle methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		// Storage private to this activity, read by loadPos and written by savePos.
		sharedPref = getPreferences(Context.MODE_PRIVATE);
		myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Loaded once here so the touch handler can recognize strokes; matching depends on stroke
		// direction and point order.
		mGestureLibrary = GestureLibraries.fromRawResource(context, R.raw.gestures);
		mGestureLibrary.setOrientationStyle(GestureStore.ORIENTATION_SENSITIVE);
		mGestureLibrary.setSequenceType(GestureStore.SEQUENCE_SENSITIVE);
		mGestureLibrary.load();

		// Get resolution before calling setContentView!
		mWidth = getWindowManager().getDefaultDisplay().getWidth();
		mHeight = getWindowManager().getDefaultDisplay().getHeight();

		// Must exist before the surface view is built, since its constructor hands this view to
		// the renderer.
		mFPSView = new TextView(this);
		editText = new AutoCompleteTextView(this);

		viewGroup = new RelativeLayout(this);
		mGLView = new OpenGLSurfaceView(this, this);
		// Added first, so the app boxes, counter and search box added later draw on top of it.
		viewGroup.addView(mGLView);
		// Create RelativeLayout for apps to position inside
		mAppsView = new RelativeLayout(this);
		viewGroup.addView(mAppsView,
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		mFPSView.setText("FPS: 0");
		mFPSView.setTextColor(Color.WHITE);
		mFPSView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		mFPSView.setX(0);
		mFPSView.setY(0);
		mFPSView.setPadding(7, 0, 0, 0);
		viewGroup.addView(mFPSView,
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		editText.setVisibility(View.INVISIBLE);
		editText.setHint("Type something");
		editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		// The search key on the keyboard sends the action handled just below.
		editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				boolean handled = false;
				String app = textView.getText().toString();

				// Other actions return false and get default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					handler.removeCallbacks(runInvisible);
					// A non-empty query pins the first matching app at the touch point and
					// launches it; when nothing matches, launchApp gets null and only the hide
					// runs.
					if (!app.equals("")) {
						// Hide soft keyboard
						InputMethodManager imm = (InputMethodManager)getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
						AppDetail appd = posApp(app);
						launchApp(appd);
						handler.postDelayed(runInvisible, 1000);
					} else {
						// An empty query unpins the app under the beam.
						if (beamApp != null) {
							// Empty string clears position
							clearTv(beamApp);
							pos.remove(pos.indexOf(beamApp));
						}
						handler.postDelayed(runInvisible, 0);
					}
					handled = true;
				}
				return handled;
			}
		});
		editText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// A tap makes the box focusable again and cancels the auto-hide while
						// typing; returning false lets the box handle the tap as usual.
						editText.setFocusableInTouchMode(true);
						handler.removeCallbacks(runInvisible);
						break;
				}
				return false;
			}
		});
		viewGroup.addView(editText,
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(viewGroup);

		// Shift the layout up so the search box stays above the soft keyboard
		viewGroup.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						viewGroup.getWindowVisibleDisplayFrame(r);
						int editTextBottom = Math.round(editText.getY() + editText.getHeight());

						float offset = 0f;
						// E.g. a box bottom at 1500 with the visible frame ending at 1200 shifts
						// the layout up by 300; when the box fits, the offset goes back to 0.
						if (editTextBottom > r.bottom) {
							offset = -(editTextBottom - r.bottom);
						}
						viewGroup.setY(offset);
					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The following call pauses the rendering thread.
		// If your OpenGL application is memory intensive,
		// you should consider de-allocating objects that
		// consume significant memory here.
		mGLView.onPause();
		// Positions survive only through this save, since onResume rebuilds apps and pos from the
		// package manager and preferences.
		savePos();
		clearApps();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The following call resumes a paused rendering thread.
		// If you de-allocated graphic objects for onPause()
		// this is a good place to re-allocate them.
		loadApps();
		loadPos();
		mGLView.onResume();
	}
}
