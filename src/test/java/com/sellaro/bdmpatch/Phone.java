package com.sellaro.bdmpatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.StubServer;

/**
 * Does the phone's part for the tests and the start example: the games installed with their files,
 * the stand-in servers with what they serve, the app launched and its main looper run. As a test's
 * rule, it removes what it made on this machine after the test.
 */
public class Phone extends ExternalResource {
	static final String KOREAN = "com.pearlabyss.blackdesertm";
	static final String TAIWAN = "com.pearlabyss.blackdesertm.tw2";

	final Application context = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	final List<File> made = new ArrayList<>();
	FullscreenActivity activity;

	@Override
	protected void before() throws Exception {
		StubServer.start();
		// FileProvider keeps the folders of the first test's app; each test's app has its own
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	static String resDir(String game) {
		return "/data/data/" + game + "/files/" + (game.equals(TAIWAN) ? "res/language_tw/paz/" : "res/paz/");
	}

	/** Installs the game; with data, its res folder holds pad00000.meta and its own patch files. */
	void installGame(String game, String version, boolean withData, String... patchFiles) throws IOException {
		PackageInfo info = new PackageInfo();
		info.packageName = game;
		info.versionName = version;
		shadowOf(context.getPackageManager()).installPackage(info);
		if (!withData)
			return;
		if (!new File("/data").exists())
			made.add(new File("/data"));
		made.add(new File("/data/data/" + game));
		write(new File(resDir(game), "pad00000.meta"), "meta");
		for (String name : patchFiles)
			write(new File(resDir(game), name), "game " + name);
	}

	/** Serves body at http(s)://host/path with the given Last-Modified time. */
	void serve(String host, String path, byte[] body, long lastModified) throws IOException {
		File file = new File(new File(StubServer.ROOT, host), path);
		made.add(file);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
		file.setLastModified(lastModified);
	}

	void servePatch(String region, byte[] zip, long lastModified) throws IOException {
		serve("patches.example", "bdm/patch/" + region + "/Patch_ENG_latest.zip", zip, lastModified);
	}

	static byte[] zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static String readOrNull(File file) {
		try {
			return read(file);
		} catch (IOException e) {
			return null;
		}
	}

	FullscreenActivity launch(Intent intent) {
		activity = Robolectric.buildActivity(FullscreenActivity.class, intent).setup().get();
		run(() -> false, 300);
		return activity;
	}

	/** A user who accepted the disclaimer before. */
	FullscreenActivity launchRegistered() {
		prefs.edit().putBoolean("registered", true).apply();
		return launch(new Intent(context, FullscreenActivity.class));
	}

	/** Runs the main looper in frames (the drawer settles only so) until done, for at most ms. */
	boolean run(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			for (View window : windows())
				if (window.findViewById(R.id.drawer_layout) != null)
					window.findViewById(R.id.drawer_layout).computeScroll();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return true;
	}

	void runUntil(BooleanSupplier done) {
		if (!run(done, 10000))
			throw new AssertionError("timed out; the screen shows: " + texts());
	}

	List<View> windows() {
		ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
		return windowManager.getViews();
	}

	/** The shown view with that id in the topmost window that has one, or null. */
	@SuppressWarnings("unchecked")
	<T extends View> T find(int id) {
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View view = windows.get(i).findViewById(id);
			if (view != null && view.isShown())
				return (T) view;
		}
		return null;
	}

	void click(int id) {
		View view = find(id);
		if (view == null)
			throw new AssertionError("not shown: " + context.getResources().getResourceName(id) + "; the screen shows: " + texts());
		view.performClick();
	}

	String status() {
		return ((TextView) find(R.id.status_message)).getText().toString();
	}

	void openDrawer() {
		click(R.id.ender_image);
		DrawerLayout drawer = find(R.id.drawer_layout);
		runUntil(() -> drawer.isDrawerOpen(Gravity.START));
	}

	/** Opens the drawer and taps the menu item: child of group, or the group itself with child -1. */
	void menu(int group, int child) {
		openDrawer();
		ExpandableListView list = find(R.id.navigation_menu);
		long position = ExpandableListView.getPackedPositionForGroup(group);
		if (child >= 0) {
			list.expandGroup(group);
			position = ExpandableListView.getPackedPositionForChild(group, child);
		}
		DrawerLayout drawer = find(R.id.drawer_layout);
		list.performItemClick(null, list.getFlatListPosition(position), 0);
		run(() -> !drawer.isDrawerOpen(Gravity.START), 1000);
	}

	/** The last web view that the windows show, or null. */
	WebView webView() {
		WebView found = null;
		for (View window : windows())
			if (window.isShown() && window instanceof ViewGroup && ((ViewGroup) window).getChildAt(0) instanceof WebView)
				found = (WebView) ((ViewGroup) window).getChildAt(0);
		return found;
	}

	/** The texts that the windows on screen show, one window a line. */
	String texts() {
		StringBuilder texts = new StringBuilder();
		for (View window : windows())
			collect(window, texts.append("\n[window]"));
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" | ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	@Override
	protected void after() {
		for (File file : made)
			try (Stream<Path> paths = Files.walk(file.toPath())) {
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			} catch (IOException gone) {
				// nothing left to remove
			}
	}
}
