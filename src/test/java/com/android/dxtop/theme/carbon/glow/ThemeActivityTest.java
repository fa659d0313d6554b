/*
 * Checks that ThemeActivity shows theme_wallpaper in an ImageView and finishes. It also walks
 * every nested class of R by reflection, checking that each id resolves to its package, type and
 * name and loads as its type.
 */
package com.android.dxtop.theme.carbon.glow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

	@Test
	public void showsTheThemeAndFinishes() {
		ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
		ImageView view = (ImageView) shadowOf(activity).getContentView();
		assertEquals(R.drawable.theme_wallpaper, shadowOf(view.getDrawable()).getCreatedFromResId());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void everyResourceOfRLoadsUnderItsNameAndId() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
		int count = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				int id = field.getInt(null);
				String name = type.getSimpleName() + "/" + field.getName();
				assertEquals(ThemeActivity.class.getPackage().getName() + ":" + name, resources.getResourceName(id));
				// drawable/theme is inflated like the layouts, since it is loaded through the
				// inflater.
				if (name.equals("drawable/theme") || type == R.layout.class) {
					assertNotNull(inflater.inflate(id, null));
				} else if (type == R.drawable.class) {
					assertNotNull(name, resources.getDrawable(id));
				} else if (type == R.color.class) {
					// The top byte is the alpha, so every color must be fully opaque.
					assertEquals(0xFF, resources.getColor(id) >>> 24);
				} else if (type == R.raw.class) {
					try (InputStream sound = resources.openRawResource(id)) {
						// The first read must fill all 64 bytes.
						assertTrue(sound.read(new byte[64]) == 64);
					}
				} else {
					// Any other type must hold strings, and each must read "Carbon Glow".
					assertEquals("Carbon Glow", resources.getString(id));
				}
				count++;
			}
		}
		// The exact total must change whenever a resource is added or removed.
		assertEquals(189 + 14 + 3, count);
	}
}
