/*
 * Holds one app's package name, label, screen position and box view.
 */
package ai.ufo.spacelauncher;

import android.widget.TextView;

class AppDetail {
	TextView tv;
	String name;
	String label;
	float x, y;
}
