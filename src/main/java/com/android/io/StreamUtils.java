package com.android.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	/**
	 * Copies the contents of one stream into another
	 * <p>
	 * The destination stream is not closed by this method.
	 * 
	 * @return the number of bytes copied
	 * @throws InterruptedException if the thread is interrupted while copying
	 */
	public static int copyStream(InputStream from, OutputStream to) throws InterruptedException, IOException
	{
		int size = 0;
		int bytes_read;

		// Copies in 4 KB chunks until end of stream. The source is not closed either.
		byte [] buf = new byte[4096];
		while(-1 != (bytes_read = from.read(buf))) {
			to.write(buf, 0, bytes_read);
			// The count is an int, so totals above Integer.MAX_VALUE wrap. Interruption is checked
			// only between chunks.
			size += bytes_read;
			
			// pass it up
			if (Thread.interrupted())
				throw new InterruptedException();
			
		}
		
		return size;
	}
	
}
