/*
 * Robolectric tests of the web panel that menu(4, 0) opens, on the Korean game after the launch's
 * status check has finished. They show how link URLs are routed: a Play Store link becomes a
 * market: intent, a custom view starts a vnd.youtube intent, and zip links are installed over
 * http, through a StubServer ".moved" redirect, or through DownloadManager over https. Apk links
 * open the package installer, and missing files load the server's 404 page into the panel.
 * waitForInstall ties the zip cases together by polling both the status text and the installed
 * file.
 */
package com.sellaro.bdmpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

/** The patch website in the web panel, and the downloads that it starts. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
	/**
	 * The Korean game's res folder, where installed patch files land.
	 */
	private static final String RES = Phone.resDir(Phone.KOREAN);
	@Rule
	public final Phone phone = new Phone();

	@Before
	public void openWebsite() throws Exception {
		phone.installGame(Phone.KOREAN, "1.0", true, "pad00189.paz", "pad00279.paz", "pad00313.paz");
		phone.prefs.edit().putString("versionName_korean", "1.0").apply();
		phone.servePatch("korean", Phone.zip("pad00189.paz", "x"), System.currentTimeMillis() - StatusTest.DAY);
		phone.launchRegistered();
		// Waits for the launch's status check to finish before the panel is opened.
		phone.runUntil(() -> phone.status().startsWith("Last update"));
		phone.menu(4, 0);
	}

	private ShadowWebView web() {
		return shadowOf(phone.webView());
	}

	/**
	 * Until the status equals patch_complete, the lambda compares text with null and stays false;
	 * after that it passes only once pad00189.paz holds text, for example "web 189".
	 */
	private void waitForInstall(String text) {
		File installed = new File(RES, "pad00189.paz");
		phone.runUntil(() -> text.equals(phone.context.getString(R.string.patch_complete).equals(phone.status())
				? Phone.readOrNull(installed) : null));
	}

	@Test
	public void opensAndClosesAndHandsStoreLinksAndVideosToTheirApps() {
		assertEquals("https://patcher.example/bdm/", web().getLastLoadedUrl());
		WebView view = phone.webView();
		web().getWebViewClient().shouldOverrideUrlLoading(view, "https://play.google.com/store/apps/com.example.game");
		assertEquals("market://com.example.game", shadowOf(phone.activity).getNextStartedActivityForResult().intent.getDataString());

		// Each case starts from a fresh launch with the panel reopened.
		phone.launchRegistered();
		phone.menu(4, 0);
		view = phone.webView();
		// A custom (fullscreen) view starts a vnd.youtube intent instead, and the drawer layout is
		// gone afterwards.
		shadowOf(view).getWebChromeClient().onShowCustomView(new FrameLayout(phone.context), null);
		assertEquals("vnd.youtube:__kFdhVf1Jc", shadowOf(phone.activity).getNextStartedActivityForResult().intent.getDataString());
		assertNull(phone.find(R.id.drawer_layout));

		phone.launchRegistered();
		phone.menu(4, 0);
		// A second tap on the same item closes the panel, leaving no WebView.
		phone.menu(4, 0);
		assertNull(phone.webView());
	}

	@Test
	public void zipLinksInstallOverHttpAndThroughTheDownloadManagerOverHttps() throws Exception {
		phone.serve("patcher.example", "bdm/files/Patch.zip", Phone.zip("pad00189.paz", "web 189"), 0);
		// StubServer answers a path with a ".moved" file by sending status 302, with that file's
		// URL as the Location.
		phone.serve("patcher.example", "bdm/files/Moved.zip.moved", "http://patcher.example/bdm/files/Patch.zip".getBytes(), 0);
		// Loading Moved.zip follows the redirect to Patch.zip over http, and that zip is
		// installed.
		web().getWebViewClient().onLoadResource(phone.webView(), "http://patcher.example/bdm/files/Moved.zip");
		waitForInstall("web 189");
		// Installing from the website leaves lastModified_korean unset (0).
		assertEquals(0, phone.prefs.getLong("lastModified_korean", 0));

		phone.menu(4, 0);
		WebView view = phone.webView();
		String url = "https://patcher.example/bdm/files/Secure.zip";
		shadowOf(view).getWebViewClient().onLoadResource(view, url);
		// The https zip is handed to DownloadManager, so request 0 must carry its URL.
		shadowOf(view).getDownloadListener().onDownloadStart(url, "", "", "application/zip", 0);
		DownloadManager manager = (DownloadManager) phone.context.getSystemService(DownloadManager.class);
		assertEquals(url, shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
		// Writes the zip where the download would land, then broadcasts completion with id 0,
		// matching that first request, so the install continues from this file.
		Files.write(new File(phone.context.getExternalFilesDir(null), "Secure.zip").toPath(), Phone.zip("pad00189.paz", "secure 189"));
		phone.context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		waitForInstall("secure 189");
	}

	@Test
	public void apkLinksOpenThePackageInstallerAndErrorPagesShowInThePanel() throws Exception {
		phone.serve("patcher.example", "bdm/files/app.apk", "apk".getBytes(), 0);
		WebViewClient client = web().getWebViewClient();
		client.onLoadResource(phone.webView(), "http://patcher.example/bdm/files/app.apk");
		phone.runUntil(() -> shadowOf(phone.activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(phone.activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The apk is passed as a content URI from the app's own provider authority.
		assertEquals("com.sellaro.bdmpatch.provider", install.getData().getAuthority());

		// missing.zip has neither a file nor a ".moved" file, so StubServer answers 404 with its
		// HTML page, which is shown in the panel.
		client.onLoadResource(phone.webView(), "http://patcher.example/bdm/files/missing.zip");
		phone.runUntil(() -> phone.webView() != null && web().getLastLoadData() != null);
		assertTrue(web().getLastLoadData().data.contains("404 Not Found"));
		assertEquals(phone.context.getString(R.string.broken_link), phone.status());

		phone.serve("patcher.example", "bdm/files/new.apk.moved", "https://patcher.example/bdm/files/app.apk".getBytes(), 0);
		client.onLoadResource(phone.webView(), "http://patcher.example/bdm/files/new.apk");
		phone.runUntil(() -> web().getLastLoadData().data.startsWith("https://"));
	}
}
