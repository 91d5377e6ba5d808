/*
 * Checks the com.menu and com.android.io helpers through their real calls: the drawer's menu
 * adapter reached through a launched panel, display scaling and its reset, XML parsing, and stream
 * copying with interruption. Each test compares the results against fixed values, and the scaler
 * test puts the forced orientation back to portrait when it ends.
 */
package com.sellaro.bdmpatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.io.StreamUtils;
import com.menu.DisplayScaler;
import com.menu.XmlParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The helpers in com.menu and com.android.io. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	@Rule
	public final Phone phone = new Phone();

	@Test
	public void menuAdapterShowsTheGroupsAndTheirItems() throws Exception {
		// The registered launch skips the disclaimer. The drawer must then be opened, because find
		// only returns views that are shown, and the menu list lives inside the drawer.
		phone.launchRegistered();
		phone.openDrawer();
		ExpandableListView list = phone.find(R.id.navigation_menu);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// There are six groups, with indexes 0 to 5. Group 1 has four items, and the last group,
		// Close, has none, so tapping it acts on the group itself.
		assertEquals(6, adapter.getGroupCount());
		assertEquals(4, adapter.getChildrenCount(1));
		assertEquals(0, adapter.getChildrenCount(5));
		View group = adapter.getGroupView(5, false, null, list);
		assertEquals("Close", ((TextView) group.findViewById(R.id.submenu)).getText().toString());
		// A null convertView makes the adapter build a new row. Child 1 of group 2 is expected to
		// read "Donate $5".
		View child = adapter.getChildView(2, 1, true, null, list);
		assertEquals("Donate $5", ((TextView) child.findViewById(R.id.submenu)).getText().toString());
	}

	@Test
	public void displayScalerScalesResetsAndGivesBackTheContext() {
		Context context = RuntimeEnvironment.getApplication();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Landscape is forced before scaling, so the scaled metrics come out wider than high: 2560
		// by 1440.
		DisplayScaler.setForcedOrientation(Configuration.ORIENTATION_LANDSCAPE);
		DisplayScaler scaled = DisplayScaler.scaleDisplay(context);
		// The metrics object was fetched before scaleDisplay and still shows the new values, so
		// scaling changes the context's own DisplayMetrics in place.
		assertEquals(1440, metrics.heightPixels);
		assertEquals(2560, metrics.widthPixels);
		assertEquals(320, metrics.densityDpi);
		assertSame(context, DisplayScaler.originalContext(scaled));
		// originalContext unwraps the scaled context, and it returns a plain context unchanged.
		assertSame(context, DisplayScaler.originalContext(context));

		DisplayScaler.resetDisplay(context);
		// The reset puts the density back to the device default.
		assertEquals(DisplayMetrics.DENSITY_DEVICE, metrics.densityDpi);
		// Puts the forced orientation back to portrait after the landscape checks.
		DisplayScaler.setForcedOrientation(Configuration.ORIENTATION_PORTRAIT);
	}

	@Test
	public void xmlParserReadsTheVersionAndRefusesBrokenText() throws Exception {
		XmlParser parser = new XmlParser();
		assertEquals("9", parser.parse("<root><Pack NewVersion=\"9\"/></root>").getDocumentElement()
				.getElementsByTagName("Pack").item(0).getAttributes().getNamedItem("NewVersion").getNodeValue());
		assertThrows(Exception.class, () -> parser.parse("<root><Pack"));
	}

	@Test
	public void streamUtilsCopiesEveryChunkAndStopsWhenInterrupted() throws Exception {
		// In the 10000 bytes, only the last one is nonzero, so a copy that loses its tail fails
		// the array comparison.
		byte[] data = new byte[10000];
		data[9999] = 7;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// copyStream returns the number of bytes it copied.
		assertEquals(10000, StreamUtils.copyStream(new ByteArrayInputStream(data), out));
		assertArrayEquals(data, out.toByteArray());

		// The interrupt flag is set before the call, and copyStream then throws
		// InterruptedException instead of copying.
		Thread.currentThread().interrupt();
		assertThrows(InterruptedException.class, () -> StreamUtils.copyStream(new ByteArrayInputStream(data), out));
	}
}
