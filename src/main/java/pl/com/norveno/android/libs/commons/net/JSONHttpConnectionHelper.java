/*
 * Static helpers for a JSON exchange over a URLConnection: building the URL, writing a JSONObject
 * body as UTF-8, and reading the reply as UTF-8 text or a parsed JSONObject. The request body has
 * to be written before the response is read, because a URLConnection takes output only before its
 * input is obtained.
 */
package pl.com.norveno.android.libs.commons.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONHttpConnectionHelper {

	public static URL prepareServiceUrl(String serviceUrl) {
		try {
			return new URL(serviceUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new IllegalStateException("MalformedURLException: "
					+ e.getMessage(), e);
		}
	}

	public static JSONObject receiveJSONResponse(URLConnection urlConnection)
			throws IOException, JSONException {

		String responseOut = receiveStringResponse(urlConnection);

		if (responseOut == null) {
			return null;
		}

		// An empty body gives "" here, which JSONObject rejects with a JSONException.
		return new JSONObject(responseOut);
	}

	public static String receiveStringResponse(URLConnection urlConnection)
			throws IOException {

		StringBuilder responseString = new StringBuilder();

		BufferedReader in = new BufferedReader(
				new InputStreamReader(                
						urlConnection.getInputStream(), Charset.forName("UTF-8")));
		try {
			String line = "";
			// readLine drops line terminators, and "\n" is added only once text exists, so
			// "a\r\nb\n" becomes "a\nb" and "\nb" becomes "b".
			while ((line = in.readLine()) != null) {
				if (responseString.length() > 0) {
					responseString.append("\n");
				}
				responseString.append(line);                
				
			}
		} finally {
			// Closing the reader also closes the connection's input stream.
			in.close();
		}

		return responseString.toString();
	}

	public static void sendJSONRequest(URLConnection urlConnection, JSONObject jsonObj) throws IOException {
        // On an HttpURLConnection, getOutputStream requires doOutput to be set to true first.
        OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream(), Charset.forName("UTF-8"));
        try {
            osw.write(jsonObj.toString());
        } finally {
            // Closing flushes the writer; without it, buffered JSON might never reach the stream.
            osw.close();
        }
	}
	
}
