/*
 * Reads raw resources as text in the charset given to the constructor. readText returns the whole
 * resource as one string and turns an IOException into an IllegalStateException; readLines returns
 * the lines and, on an IOException, logs it and returns whatever lines were read so far.
 */
package pl.com.norveno.android.libs.commons.content.res;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RawResourcesTextReader {
	private static final String TAG = RawResourcesTextReader.class.getSimpleName();
	
	/**
	 * Number of chars requested per read call in readText.
	 */
	private static final int BUFFER_SIZE = 64000;
	private final String charsetName;
	private final Resources resources;

	public RawResourcesTextReader(Resources resources, String charsetName) {
		this.charsetName = charsetName;
		this.resources = resources;
	}

	public String readText(int resourceId) {
		try {
			// openRawResource throws Resources.NotFoundException for an unknown id, which is not
			// caught here.
			InputStream resourceInputStream = resources.openRawResource(resourceId);
			String readedText;
			try {
				InputStreamReader inStreamReader = new InputStreamReader(resourceInputStream, this.charsetName);
				try {
					StringBuilder sb = new StringBuilder();
					char[] buf = new char[BUFFER_SIZE];
					int answer;
					// Reads until the end of the stream; a read may return fewer chars than the buffer holds.
					while ((answer = inStreamReader.read(buf)) > 0) {
						sb.append(buf, 0, answer);
					}
					readedText = sb.toString();
				}
				finally {
					// Closes the reader, then the stream; both run even when reading throws.
					inStreamReader.close();
				}
			}
			finally {
				resourceInputStream.close();
			}
			return readedText;
		} catch (IOException e) {
			throw new IllegalStateException(String.format("Unexpected error on readText(%d)", resourceId), e);
		}
	}
	
	public List<String> readLines(int resourceId) {
		List<String> resultText = new ArrayList<String>();
		InputStream resourceInputStream = resources.openRawResource(resourceId);
		BufferedReader reader = null;
		try {
			InputStreamReader inStreamReader = new InputStreamReader(resourceInputStream, charsetName);
			// BufferedReader.readLine strips the "\n", "\r" or "\r\n" terminators.
			reader = new BufferedReader(inStreamReader);
			String line;
			while ((line = reader.readLine()) != null) {
				resultText.add(line);
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read resource with id " + resourceId + ": " + e.getMessage());
		}
		finally {
			if (reader != null) {
				try {
					// Closing the BufferedReader also closes the wrapped reader and the resource
					// stream.
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "Cannot read resource with id " + resourceId + ": " + e.getMessage());
				}
			}
		}

		return resultText;
	}
}
