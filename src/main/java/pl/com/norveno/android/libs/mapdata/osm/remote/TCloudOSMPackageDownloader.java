/*
 * Downloads a map package: posts the JSON built by RequestDataJsonCreator to the given URL,
 * rejects any non-2xx status with an IOException, then streams the response body into a new
 * temporary zip file. While copying, it reports the running byte count and the announced total to
 * an optional listener. The file is returned only after both streams are closed.
 */
package pl.com.norveno.android.libs.mapdata.osm.remote;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class TCloudOSMPackageDownloader {	
	private static final int BUFFER_SIZE = 4096;
	/**
	 * 1000 * 60 * 30 ms is 30 minutes, applied as the socket read timeout only.
	 */
	private static final int TIMEOUT = 1000*60*30;
	
	/**
	 * Reads the first Content-Length header; returns 0 when there is none or its value is not a
	 * number, so 0 means the size is unknown.
	 */
	private long getContentLength(HttpResponse response) {
		long contentLength = 0;
		for (Header header:response.getAllHeaders()) {
			if ("Content-Length".equalsIgnoreCase(header.getName())) {
				try {
					contentLength = Long.valueOf(header.getValue());
				} catch (NumberFormatException e) {
					break;
				}
				break;
			}
		}
		return contentLength;
	}
	
	public File download(final String url, String clipAreaWkt, int clipAreaEpsg, int targetEpsg, String[] layerNames, PackageDownloaderListener downloadListener) throws IOException {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		
		HttpClient client = new DefaultHttpClient(params);
		HttpPost post = new HttpPost(url);

		String json = RequestDataJsonCreator.prepareJson(clipAreaWkt, clipAreaEpsg, targetEpsg, layerNames);
		StringEntity body = new StringEntity(json, "UTF-8");
		post.addHeader("Content-Type", RequestLayersJsonCreator.CONTENT_TYPE);
		post.setEntity(body);
		
		HttpResponse response = client.execute(post);			
		
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode < 200 || statusCode >= 300) {
			throw new IOException("Package download failed with HTTP status " + statusCode);
		}
		
		// The caller owns this temp file and must delete it. Only a successful (2xx) response
		// is saved.
		File downloadedFile = File.createTempFile("tcloud_download", ".zip");
		OutputStream fileOS = null;
		InputStream contentIS = null;
		byte[] buff = new byte[BUFFER_SIZE];		
		long contentLength = getContentLength(response);			
		fileOS = new FileOutputStream(downloadedFile);
		
		try {
			long readBytesCounter = 0;
			int readBytes;
			contentIS = response.getEntity().getContent();
			// read returns -1 at end of stream; each pass writes only the bytes actually read,
			// which can be fewer than 4096.
			while ( (readBytes = contentIS.read(buff)) >= 0) {
				readBytesCounter += readBytes;
				fileOS.write(buff, 0, readBytes);			
				if (downloadListener != null) {
					// Example: a 10000-byte body read in full chunks reports 4096, 8192 and then
					// 10000 against a total of 10000.
					downloadListener.downloadProgressCallback(readBytesCounter, contentLength);
				}
			}
		} finally {
			IOUtils.closeQuietly(contentIS);
			IOUtils.closeQuietly(fileOS);
		}
	
		return downloadedFile;		
	}

	public interface PackageDownloaderListener {
		public void downloadProgressCallback(long readBytesCount, long allBytesCount);
	}
}
