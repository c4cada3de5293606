/*
 * Reads a JSON file with a guids string array into a DelObjects holder; when reading or mapping
 * fails, it prints the stack trace and returns null.
 */
package pl.com.norveno.android.libs.mapdata.dataimport.webgis;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DelJsonParser {

	public static DelObjects parseDelFile(File f) {
		ObjectMapper mapper = new ObjectMapper();
		DelObjects del = null;
		try {
			del = mapper.readValue(f, DelObjects.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return del;
	}

	public static class DelObjects {
		public List<String> guids;

		/**
		 * Jackson uses this no-argument constructor and then fills the public guids field
		 * directly.
		 */
		public DelObjects() {
		}

		public DelObjects(List<String> guids) {
			this.guids = guids;
		}
	}
}
