/*
 * A GL surface that draws through HomeRenderer and turns touches into launcher actions by writing
 * straight into HomeActivity's shared fields. Each event updates x, y and up, then a down, up or
 * move branch manages the runLaunch, runEdit and runInvisible timers and the gesture stroke.
 * Afterwards the renderer gets the point, the search box is placed beside the finger, and either
 * posBeam runs or the dragged app's box follows, depending on hold.
 */
package ai.ufo.spacelauncher;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.gesture.Prediction;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

class OpenGLSurfaceView extends GLSurfaceView {

	final HomeActivity activity;

	public OpenGLSurfaceView(HomeActivity activity, Context context) {
		super(context);
		this.activity = activity;
		// Set the Renderer for drawing on the GLSurfaceView
		setEGLContextClientVersion(2);
		activity.mRenderer = new HomeRenderer(context, activity.mFPSView);
		setRenderer(activity.mRenderer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		activity.x = event.getX();
		activity.y = event.getY();

		// up stays true for every action except down, moves included.
		activity.up = true;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				activity.mPreviousX = activity.x;
				activity.mPreviousY = activity.y;
				activity.mStrokeBuffer.add(new GesturePoint(activity.x, activity.y, event.getEventTime()));
				activity.up = false;
				activity.mRenderer.radius = activity.radiusMin;
				activity.mRenderer.beam = activity.beamMax;
				activity.mRenderer.beamWidth = activity.beamWidthMin;

				// Pending steps are cancelled so each press starts the hold chain afresh.
				activity.handler.removeCallbacks(activity.runLaunch);
				activity.handler.removeCallbacks(activity.runEdit);
				activity.handler.removeCallbacks(activity.runInvisible);
				activity.handler.postDelayed(activity.runLaunch, 1000);  // Handler with delay to launch currently selected app
				break;
			case MotionEvent.ACTION_UP:
				activity.mStrokeBuffer.add(new GesturePoint(activity.x, activity.y, event.getEventTime()));
				Gesture gesture = new Gesture();
				gesture.addStroke(new GestureStroke(activity.mStrokeBuffer));
				ArrayList<Prediction> predictions = activity.mGestureLibrary.recognize(gesture);

				// Only the top prediction counts, with a score of at least 1.0 and a numeric name
				// from 5 to 10, and it toggles the app boxes outside edit mode; other names are
				// ignored.
				if (!predictions.isEmpty()) {
					Prediction prediction = predictions.get(0);
					// Only accept predictions with a minimum score
					if (prediction.score >= HomeActivity.MIN_PREDICTION_SCORE) {
						try {
							int gestureIndex = Integer.parseInt(prediction.name);
							if ((gestureIndex > 4) && (gestureIndex < 11) && (activity.hold < 2)) {
								activity.posReveal(!activity.reveal);
							}
						} catch (NumberFormatException e) {
						}
					}
				}
				activity.mStrokeBuffer.clear();

				activity.up = true;

				// On release, hold 1 with a target launches it, hold 2 keeps the search box for
				// five seconds with a thin beam, and otherwise everything hides at once.
				activity.handler.removeCallbacks(activity.runLaunch);
				activity.handler.removeCallbacks(activity.runEdit);
				activity.handler.removeCallbacks(activity.runInvisible);
				activity.mRenderer.radius = activity.radiusMin;
				if ((activity.hold == 1) && (activity.beamApp != null)) {
					activity.launchApp(activity.beamApp);
					activity.handler.postDelayed(activity.runInvisible, 1000);
				} else if (activity.hold == 2) {
					activity.editText.setVisibility(View.VISIBLE);
					activity.mRenderer.beamWidth = activity.beamWidthEdit;
					activity.handler.postDelayed(activity.runInvisible, 5000);
				} else {
					activity.handler.postDelayed(activity.runInvisible, 0);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				activity.editText.setVisibility(View.INVISIBLE);
				// Jitter under the tolerance neither extends the stroke nor cancels timers;
				// runLaunch keeps running during moves unless edit mode is on.
				float dx = Math.abs(activity.x - activity.mPreviousX);
				float dy = Math.abs(activity.y - activity.mPreviousY);
				// Ignore movements below the touch tolerance
				if (dx >= HomeActivity.TOUCH_TOLERANCE || dy >= HomeActivity.TOUCH_TOLERANCE) {
					if (activity.hold == 2) {
						activity.handler.removeCallbacks(activity.runLaunch);
					}
					activity.handler.removeCallbacks(activity.runEdit);
					activity.handler.removeCallbacks(activity.runInvisible);
					activity.mPreviousX = activity.x;
					activity.mPreviousY = activity.y;
					activity.mStrokeBuffer.add(new GesturePoint(activity.x, activity.y, event.getEventTime()));
				}
				break;
		}

		activity.mRenderer.onTouchEvent(activity.x, activity.y, activity.up);
		float ax = activity.x;
		float ay = activity.y;
		// The box goes left of the finger on the right half and right of it on the left half, then
		// is clamped; e.g. width 1080, touch x 800 and box width 400 give 800 - 400 - 160 = 240.
		if (ax > activity.mWidth/2) {
			ax = ax-activity.editText.getWidth()-activity.textOffset;
		} else {
			ax = ax+activity.textOffset;
		}
		if (ax < 0) ax = 0;
		if ((ax+activity.editText.getWidth())>activity.mWidth) {
			ax = activity.mWidth-activity.editText.getWidth();
		}
		ay = ay - activity.editText.getHeight()/2;
		if (ay<0) ay=0;
		if ((ay+activity.editText.getHeight())>activity.mHeight) ay = activity.mHeight-activity.editText.getHeight();

		activity.editText.setX(ax);
		activity.editText.setY(ay);
		// In edit mode the target is not re-picked, so dragging carries its box to a new cell.
		if (activity.hold < 2) {
			activity.posBeam();
		}

		if ((activity.hold == 2) && (activity.beamApp != null)) {
			// Position app as per touch position
			activity.beamApp.x = activity.x;
			activity.beamApp.y = activity.y;
			activity.posTv(activity.beamApp);
		}

		// Consuming every event keeps later moves and the release coming to this view.
		return true;
	}

}
