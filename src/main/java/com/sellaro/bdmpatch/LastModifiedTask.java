package com.sellaro.bdmpatch;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An AsyncTask that will fetch the last modified date of the patch, if it's available
 */
public class LastModifiedTask extends AsyncTask<PatchManager, Void, Long> {

	public interface ModifiedListener {
		void onModified(Long lastModified);
	}

	private PatchManager.Region region;
	private Long lastModified = null;
	private ModifiedListener listener;

	LastModifiedTask(PatchManager.Region region) {
		if (region != null)
			this.region = region;
	}

	protected Long fetchLastModified(PatchManager... patchManagers) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)new URL(patchManagers[0].getPatchUrl(region)).openConnection();
			// This connection's redirects are handled below; other connections follow theirs.
			conn.setInstanceFollowRedirects(false);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			// HEAD fetches headers only.
			conn.setRequestMethod("HEAD");
			conn.setRequestProperty("Accept-Encoding", "identity");

			int responseCode = conn.getResponseCode();
			// A 301 is followed here. The new URL is saved in the PatchManager, and the second
			// connection uses the default method, follows its own redirects and has its status
			// unchecked. Any other non-200 status, 302 included, returns null.
			if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
				patchManagers[0].setPatchUrl(region, conn.getHeaderField("Location"));
				conn.disconnect();
				conn = (HttpURLConnection)new URL(patchManagers[0].getPatchUrl(region)).openConnection();
			} else if (responseCode != HttpURLConnection.HTTP_OK)
				return lastModified;

			// If the header is absent this gives 0, not null.
			lastModified = conn.getLastModified();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		// Network or URL errors are logged and yield null.
		return lastModified;
	}

	protected void deliverResult(Long result) {
		// Runs on the main thread. The listener is optional.
		super.onPostExecute(result);
		if (listener != null)
			listener.onModified(result);
	}

	@Override
	protected Long doInBackground(PatchManager... patchManagers) {
		return fetchLastModified(patchManagers);
	}

	@Override
	protected void onPostExecute(Long result) {
		deliverResult(result);
	}

	public void setListener(ModifiedListener listener) {
		this.listener = listener;
	}
}
