/*
 * Checks the built resources against R.java and checks that the screens' layouts inflate. The
 * first test reads aapt's R.txt and compares each entry with the matching R field, found by
 * reflection. It then scans the app's sources for R.type.name references that aapt never built.
 * The second test inflates each screen layout through a factory that turns fragment tags into
 * FrameLayouts, measures and lays it out, and checks a few view types and a tag.
 */
package com.jalroria.music;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalroria.music.app.MusicApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** The resources aapt builds carry R.java's numbers, and every layout the screens name inflates. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	/**
	 * Each of these layouts must inflate to a ViewGroup with at least one child.
	 */
	private static final int[] SCREEN_LAYOUTS = { R.layout.alignmode, R.layout.alignmode1, R.layout.alignmode2,
			R.layout.changepassword, R.layout.colorpicker, R.layout.delaypoweroff, R.layout.edit_homeinfo,
			R.layout.edit_memberinfo, R.layout.feedback, R.layout.fragment_about, R.layout.fragment_cloudmusic,
			R.layout.fragment_home, R.layout.fragment_localmusic, R.layout.fragment_main, R.layout.fragment_talk,
			R.layout.headcommon, R.layout.lisencemain, R.layout.login, R.layout.msg_list_item, R.layout.msg_reply,
			R.layout.music_item, R.layout.music_list_item, R.layout.photo_preview, R.layout.preview_home,
			R.layout.preview_home1, R.layout.preview_home2, R.layout.register, R.layout.service, R.layout.show_photo,
			R.layout.showwebview, R.layout.verify, R.layout.welcome };

	@Before
	public void setUp() {
		MusicApplication.initLocalFileMusic(); // as the start does: onTerminate releases its player at teardown
	}

	/** Every resource aapt made that R.java names has R.java's number, and every R.x.y the app names was made. */
	@Test
	public void aaptIdsMatchRJava() throws Exception {
		Set<String> built = new HashSet<String>();
		List<String> wrong = new ArrayList<String>();
		// The aapt.dir system property gives the folder holding the build's R.txt.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("aapt.dir"), "R.txt"))) {
			// "int drawable ble 0x7f02000d" or "int[] styleable GifView { 0x7f010000, 0x7f010001 }"
			String[] p = line.split(" ", 4);
			// p[0] is int or int[], p[1] the type, p[2] the name and p[3] the value; the limit of
			// 4 keeps an array's spaced values in one part.
			built.add(p[1] + "." + p[2]);
			Field f = field(p[1], p[2]);
			// Entries with no R field are recorded as built but not compared.
			if (f == null) {
				continue;
			}
			Object ours = f.get(null);
			// Integer.decode reads the 0x prefix. Arrays drop braces and spaces and split on
			// commas, so "{ 0x7f010000, 0x7f010001 }" gives two ints and "{ }" an empty array.
			Object theirs = p[0].equals("int") ? (Object) Integer.decode(p[3])
					: Arrays.stream(p[3].replaceAll("[{} ]", "").split(",")).filter(s -> !s.isEmpty())
							.mapToInt(s -> Integer.decode(s)).toArray();
			// Arrays are compared by content; single values by Integer.equals.
			if (!(ours instanceof int[] ? Arrays.equals((int[]) ours, (int[]) theirs) : ours.equals(theirs))) {
				wrong.add(line);
			}
		}
		assertTrue("numbers differ from R.java: " + wrong, wrong.isEmpty());

		Set<String> missing = new HashSet<String>();
		// The lookbehind skips references preceded by a word character or a dot, so android.R.id.x
		// and other qualified names are not checked.
		Pattern ref = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			// R.java itself is skipped, since it names its own fields.
			for (Path java : (Iterable<Path>) files.filter(j -> j.toString().endsWith(".java")
					&& !j.endsWith(Paths.get("com/jalroria/music/R.java")))::iterator) {
				Matcher m = ref.matcher(new String(Files.readAllBytes(java), "UTF-8"));
				while (m.find()) {
					if (!built.contains(m.group(1) + "." + m.group(2))) {
						missing.add(java.getFileName() + ": R." + m.group(1) + "." + m.group(2));
					}
				}
			}
		}
		assertTrue("named by the code but not built: " + missing, missing.isEmpty());
	}

	/** Each screen's layout inflates with the types its code casts to, and measures. */
	@Test
	public void screenLayoutsInflate() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// fragment_main's <fragment> tags need MainFragment's fragment manager; here they only hold a place
		LayoutInflater inflater = LayoutInflater.from(activity).cloneInContext(activity);
		inflater.setFactory2(new LayoutInflater.Factory2() {
			@Override
			public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
				return name.equals("fragment") ? new FrameLayout(context, attrs) : null;
			}

			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				return onCreateView(null, name, context, attrs);
			}
		});
		for (int layout : SCREEN_LAYOUTS) {
			String name = activity.getResources().getResourceEntryName(layout);
			// Inflating against a FrameLayout parent without attaching gives the root layout
			// params it can be measured with.
			View view = inflater.inflate(layout, new FrameLayout(activity), false);
			// The width is exactly 480 and the height at most 800.
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, 480, view.getMeasuredHeight());
			assertTrue(name, view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0);
		}
		View main = inflater.inflate(R.layout.fragment_main, null);
		assertTrue(main.findViewById(R.id.rb_tab_myinfo) instanceof android.widget.RadioButton);
		assertTrue(main.findViewById(R.id.voiceseekbar) instanceof com.jalroria.music.view.VerticalSeekBar);
		// The tag is read as the string the layout gives it.
		assertEquals("240", inflater.inflate(R.layout.delaypoweroff, null).findViewById(R.id.tv_fourhour).getTag());
	}

	private static Field field(String type, String name) {
		try {
			// The fields sit on R's nested classes, such as R$id; a missing class or field gives
			// null.
			return Class.forName("com.jalroria.music.R$" + type).getField(name);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
