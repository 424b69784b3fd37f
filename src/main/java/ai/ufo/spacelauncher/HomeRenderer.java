package ai.ufo.spacelauncher;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// Renderer for Home screen: the beam toward the finger and a disc under it.
class HomeRenderer implements GLSurfaceView.Renderer {

	/** Time the disc takes to grow to its largest radius, the launch hold */
	private static final float GROW_MILLIS = 1000f;
	/**
	 * A fan of 32 segments needs 33 rim points plus the centre, 34 vertices in all.
	 */
	private static final int DISC_SEGMENTS = 32;

	private static final String VERTEX_SHADER =
			"attribute vec2 aPos;\n"
			+ "void main() { gl_Position = vec4(aPos, 0.0, 1.0); }\n";
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "uniform vec4 uColour;\n"
			+ "void main() { gl_FragColor = uColour; }\n";

	/** Disc radius at the finger, a fraction of the screen height */
	volatile float radius;
	/** Beam opacity, 0 shows none */
	volatile float beam;
	/** Beam width at the finger, in pixels */
	volatile float beamWidth;

	private final TextView mFPSView;
	/** Largest disc radius, a fraction of the screen height, from the activity */
	private final float mRadiusMax;
	/**
	 * Sized for the larger shape, the disc: 34 vertices of two 4-byte floats is 272 bytes. Direct
	 * and native order so GL can read it.
	 */
	private final FloatBuffer mVertices = ByteBuffer.allocateDirect((DISC_SEGMENTS + 2) * 8)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	private int mProgram;
	private int mPosHandle;
	private int mColourHandle;
	/**
	 * These start at 1 so put never divides by zero before onSurfaceChanged.
	 */
	private int mWidth = 1;
	private int mHeight = 1;
	private volatile float mX, mY;
	private volatile boolean mUp = true;
	private long mLastFrame;
	private long mFPSStart;
	private int mFrames;

	HomeRenderer(Context context, TextView fpsView) {
		mFPSView = fpsView;
		// The context must be a HomeActivity, or this cast throws.
		mRadiusMax = ((HomeActivity) context).radiusMax;
	}

	/** Keep the finger position in screen pixels, and whether it is lifted */
	void onTouchEvent(float x, float y, boolean up) {
		mX = x;
		mY = y;
		mUp = up;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		GLES20.glClearColor(0f, 0f, 0.08f, 1f);
		// Blending lets the beam's opacity and the disc's 0.8 alpha show the background through.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(mProgram);
		mPosHandle = GLES20.glGetAttribLocation(mProgram, "aPos");
		mColourHandle = GLES20.glGetUniformLocation(mProgram, "uColour");
		mLastFrame = SystemClock.uptimeMillis();
		mFPSStart = mLastFrame;
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		mWidth = width;
		mHeight = height;
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		long now = SystemClock.uptimeMillis();
		// The disc grows while the finger is down; the activity resets it on touch down and up
		if (!mUp) {
			// Growth scales with the time since the last frame, so the rate holds at any frame
			// rate. With mRadiusMax 0.05 and 500 ms, radius rises by 0.025, capped at mRadiusMax.
			radius = Math.min(mRadiusMax, radius + mRadiusMax * (now - mLastFrame) / GROW_MILLIS);
		}
		// This is updated even while lifted, so a new hold does not count time spent up.
		mLastFrame = now;

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(mProgram);
		// Read the touch once so the beam and the disc share one position if a touch lands
		// mid-frame.
		float x = mX;
		float y = mY;
		// Beam from the top centre, beamWidth wide at the finger
		put(mWidth / 2f, 0);
		put(x - beamWidth / 2, y);
		put(x + beamWidth / 2, y);
		draw(GLES20.GL_TRIANGLES, 0.6f, 0.9f, 1f, beam);
		// Disc at the finger
		float r = radius * mHeight;
		put(x, y);
		for (int i = 0; i <= DISC_SEGMENTS; i++) {
			double a = 2 * Math.PI * i / DISC_SEGMENTS;
			put(x + r * (float) Math.cos(a), y + r * (float) Math.sin(a));
		}
		draw(GLES20.GL_TRIANGLE_FAN, 1f, 1f, 1f, 0.8f);

		mFrames++;
		// Frames are counted over a window of at least one second, then the window restarts.
		if (now - mFPSStart >= 1000) {
			final String text = "FPS: " + mFrames;
			mFrames = 0;
			mFPSStart = now;
			// Views belong to the UI thread
			mFPSView.post(new Runnable() {
				@Override
				public void run() {
					mFPSView.setText(text);
				}
			});
		}
	}

	/** Add a vertex at screen pixels, mapped to GL coordinates */
	private void put(float x, float y) {
		// Screen y grows down and GL y grows up, hence the flip. On a 1080-wide screen, x 540 maps
		// to 0.
		mVertices.put(2 * x / mWidth - 1).put(1 - 2 * y / mHeight);
	}

	/** Draw the vertices put so far in one flat colour */
	private void draw(int mode, float red, float green, float blue, float alpha) {
		int count = mVertices.position() / 2;
		// glVertexAttribPointer reads from the buffer's position, so rewind first. The clear below
		// lets the next put start at zero.
		mVertices.position(0);
		GLES20.glVertexAttribPointer(mPosHandle, 2, GLES20.GL_FLOAT, false, 0, mVertices);
		GLES20.glEnableVertexAttribArray(mPosHandle);
		GLES20.glUniform4f(mColourHandle, red, green, blue, alpha);
		GLES20.glDrawArrays(mode, 0, count);
		mVertices.clear();
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
