/*
 * Splits a raw SQL script into statements. readLines passes each line to doJob, which skips blank
 * and "--" lines, tracks whether a ' or " literal is open, and buffers lines in singleQuery until
 * one ending in ';' completes a statement outside quotes. The parser state and the result list are
 * instance fields shared by both methods.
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

public class SQLRawResourcesTextReader extends RawResourcesTextReader {

	private static final String TAG = SQLRawResourcesTextReader.class.getSimpleName();

	/**
	 * Kept here because the parent's copies are private.
	 */
	private final String charsetName;
	private final Resources resources;

	String line = "";
	boolean apostrophe = false;
	boolean quotationMark = false;
	List<String> lines = new ArrayList<String>();
	private StringBuilder singleQuery = new StringBuilder();
	private boolean appendingQuery = false;


	public SQLRawResourcesTextReader(final Resources resources, final String charsetName) {
		super(resources, charsetName);
		this.charsetName = charsetName;
		this.resources = resources;
	}

	@Override
	public List<String> readLines(int resourceId) {
		final InputStream resourceInputStream = this.resources.openRawResource(resourceId);
		BufferedReader reader = null;

		try {
			final InputStreamReader inStreamReader = new InputStreamReader(resourceInputStream, this.charsetName);
			reader = new BufferedReader(inStreamReader);

			this.line = reader.readLine();

			if (this.line != null) {
				// A leading byte order mark is removed from the first line only, and that line is
				// not trimmed.
				if (!this.line.isEmpty() && this.line.charAt(0) == '\uFEFF') {
					this.line = this.line.substring(1, this.line.length());
					doJob();
				} else {
					doJob();
				}
			}

			while ((this.line = reader.readLine()) != null) {
				this.line = this.line.trim();
				doJob();
			}
		} catch (final IOException e) {
			Log.e(TAG, "Cannot read resource with id " + resourceId + ": " + e.getMessage());
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					Log.e(TAG, "Cannot read resource with id " + resourceId + ": " + e.getMessage());
				}
			}
		}

		return this.lines;
	}

	private void doJob() {
		// A comment must begin the line; "--" after code stays part of the text.
		if (this.line.startsWith("--") || this.line.isEmpty()) {
			return;
		} else {
			// An unclosed quote of either kind means a string literal is still open across lines
			for (final char c : this.line.toCharArray()) {
				// A quote of one kind inside a literal of the other kind does not toggle.
				if (c == '\'' && !this.quotationMark) {
					this.apostrophe = !this.apostrophe;
				} else if (c == '"' && !this.apostrophe) {
					this.quotationMark = !this.quotationMark;
				}
			}

			if (this.apostrophe || this.quotationMark) {
				this.appendingQuery = true;
			} else {
				this.appendingQuery = false;
			}

			if (this.line.endsWith(";")) {

				// Example: "CREATE TABLE t (" is buffered with a newline, then "id INT);" is
				// appended, giving "CREATE TABLE t (\nid INT);".
				if (this.singleQuery.length() > 0) {
					this.singleQuery.append(this.line);
					// While a literal is open the ';' lies inside it, so buffering continues until
					// a later line closes the literal and ends with ';'.
					if (!this.appendingQuery) {
						this.lines.add(this.singleQuery.toString());
						this.singleQuery.setLength(0);
					}
				} else {
					this.lines.add(this.line);
				}
			} else {
				if(this.singleQuery.length() > 0) {
					// Such lines are only logged; they are still appended to the open statement.
					if(this.line.startsWith("INSERT") || this.line.startsWith("UPDATE")) {
						Log.e(TAG, this.line.toString());
					}
				}
				this.singleQuery.append(this.line);
				this.singleQuery.append("\n");
			}
		}
	}


}
