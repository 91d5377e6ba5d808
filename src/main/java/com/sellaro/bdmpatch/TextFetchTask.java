/*
 * Downloads the body at the first URL passed to execute on a background thread and hands it,
 * decoded as UTF-8, to the listener in onPostExecute. Any IOException yields null instead.
 */
package com.sellaro.bdmpatch;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An AsyncTask that will fetch a text file from a URL
 */
public class TextFetchTask extends AsyncTask<String, Void, String> {

	public interface TextListener {
		void onTextReceived(String text);
	}

	/**
	 * Must be set before the task finishes; if it is null, the result is dropped.
	 */
	private TextListener listener;

	protected String fetchText(String... urls) {
		HttpURLConnection conn = null;
		try {
			// Only urls[0] is read; extra arguments are ignored.
			conn = (HttpURLConnection)new URL(urls[0]).openConnection();
			conn.setDoInput(true);

			InputStream inputStream = new BufferedInputStream(conn.getInputStream());
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = inputStream.read(buffer)) != -1)
				byteArrayOutputStream.write(buffer, 0, read);

			// Decoding once, after all bytes are buffered, keeps intact any multi-byte character
			// that straddles a 1024-byte chunk.
			return byteArrayOutputStream.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closes the response stream too.
			if (conn != null)
				conn.disconnect();
		}
	}

	protected void deliverResult(String result) {
		super.onPostExecute(result);
		if (listener != null)
			listener.onTextReceived(result);
	}

	@Override
	protected String doInBackground(String... urls) {
		return fetchText(urls);
	}

	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}

	public void setListener(TextListener listener) {
		this.listener = listener;
	}
}
