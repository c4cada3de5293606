// Stand-in for the online map servers the app reads (WMS GetCapabilities/GetMap, WMTS GetTile, TMS
// tiles, the TCloud preview WMS). A small HTTP server on 127.0.0.1 that draws each image it is asked
// for: a background coloured after the layer name, a grid line at every round map coordinate inside
// the requested box, and a frame, so each box gives its own picture.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class TileServer {

	/** The port the app's settings point at (string resources of the map part). */
	public static final int DEFAULT_PORT = 18085;
	/** Web Mercator half extent, for TMS/XYZ and WMTS tiles. */
	private static final double MERC = 20037508.342789244;

	private final HttpServer server;
	/** Requests served, by kind (GetCapabilities, GetMap, GetTile, tms). */
	public final Map<String, AtomicInteger> requests = new HashMap<>();

	public TileServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public TileServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void count(String kind) {
		synchronized (requests) {
			requests.computeIfAbsent(kind, k -> new AtomicInteger()).incrementAndGet();
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String request = q.getOrDefault("REQUEST", "");
			if (path.startsWith("/tms/")) {
				// /tms/{layer}/{z}/{x}/{y}.png, XYZ order (y from the top)
				String[] p = path.substring(5).replace(".png", "").split("/");
				int z = Integer.parseInt(p[p.length - 3]);
				int x = Integer.parseInt(p[p.length - 2]);
				int y = Integer.parseInt(p[p.length - 1]);
				count("tms");
				double[] b = tileBox(z, x, y);
				send(ex, 200, "image/png", png(String.join("/", java.util.Arrays.copyOf(p, p.length - 3)), b, 256, 256));
			} else if ("GetCapabilities".equalsIgnoreCase(request)) {
				count("GetCapabilities");
				send(ex, 200, "text/xml", capabilities(ex).getBytes(StandardCharsets.UTF_8));
			} else if ("GetMap".equalsIgnoreCase(request)) {
				count("GetMap");
				String[] bb = q.getOrDefault("BBOX", "").split(",");
				double[] b = new double[4];
				for (int i = 0; i < 4; i++) {
					b[i] = Double.parseDouble(bb[i]);
				}
				int w = Integer.parseInt(q.getOrDefault("WIDTH", "256"));
				int h = Integer.parseInt(q.getOrDefault("HEIGHT", "256"));
				send(ex, 200, "image/png", png(q.getOrDefault("LAYERS", ""), b, w, h));
			} else if ("GetTile".equalsIgnoreCase(request)) {
				count("GetTile");
				String matrix = q.getOrDefault("TILEMATRIX", "0");
				int z = Integer.parseInt(matrix.substring(matrix.lastIndexOf(':') + 1));
				int x = Integer.parseInt(q.getOrDefault("TILECOL", "0"));
				int y = Integer.parseInt(q.getOrDefault("TILEROW", "0"));
				// a tile matrix of 512-pixel tiles, matrix z covering the Web Mercator tile z
				send(ex, 200, "image/png", png(q.getOrDefault("LAYER", ""), tileBox(z, x, y), 512, 512));
			} else {
				send(ex, 400, "text/plain", "unknown request".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static double[] tileBox(int z, int x, int y) {
		double size = 2 * MERC / (1 << z);
		double minX = -MERC + x * size;
		double maxY = MERC - y * size;
		return new double[] {minX, maxY - size, minX + size, maxY};
	}

	/** Draws the box: layer colour, grid lines at round coordinates, a dark frame. */
	static byte[] png(String layer, double[] box, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		int hash = layer.hashCode();
		g.setColor(new Color(128 + (hash & 0x7f), 128 + ((hash >> 8) & 0x7f), 128 + ((hash >> 16) & 0x7f)));
		g.fillRect(0, 0, w, h);
		double spanX = box[2] - box[0];
		double spanY = box[3] - box[1];
		if (spanX > 0 && spanY > 0) {
			double step = Math.pow(10, Math.floor(Math.log10(spanX)));
			g.setColor(new Color(40, 90, 40));
			g.setStroke(new BasicStroke(2));
			for (double gx = Math.ceil(box[0] / step) * step; gx <= box[2]; gx += step) {
				int px = (int) Math.round((gx - box[0]) / spanX * w);
				g.drawLine(px, 0, px, h);
			}
			for (double gy = Math.ceil(box[1] / step) * step; gy <= box[3]; gy += step) {
				int py = (int) Math.round((box[3] - gy) / spanY * h);
				g.drawLine(0, py, w, py);
			}
		}
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, w - 1, h - 1);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private String capabilities(HttpExchange ex) {
		String url = "http://127.0.0.1:" + getPort() + ex.getRequestURI().getPath();
		StringBuilder s = new StringBuilder();
		s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n")
				.append("<Service><Name>WMS</Name><Title>Local test WMS</Title>")
				.append("<OnlineResource xlink:href=\"").append(url).append("\"/></Service>\n")
				.append("<Capability><Request><GetMap><Format>image/png</Format>")
				.append("<DCPType><HTTP><Get><OnlineResource xlink:href=\"").append(url).append("?\"/></Get></HTTP></DCPType>")
				.append("</GetMap></Request>\n")
				.append("<Layer><Title>Local layers</Title><CRS>EPSG:2180</CRS><CRS>EPSG:3857</CRS><CRS>EPSG:4326</CRS>\n")
				.append("<EX_GeographicBoundingBox><westBoundLongitude>14.0</westBoundLongitude><eastBoundLongitude>24.2</eastBoundLongitude>")
				.append("<southBoundLatitude>49.0</southBoundLatitude><northBoundLatitude>54.9</northBoundLatitude></EX_GeographicBoundingBox>\n");
		for (String name : new String[] {"forest", "roads"}) {
			s.append("<Layer queryable=\"0\"><Name>").append(name).append("</Name><Title>")
					.append(name.substring(0, 1).toUpperCase(Locale.ROOT)).append(name.substring(1)).append("</Title>")
					.append("<BoundingBox CRS=\"EPSG:2180\" minx=\"140000\" miny=\"120000\" maxx=\"880000\" maxy=\"790000\"/></Layer>\n");
		}
		s.append("</Layer></Capability></WMS_Capabilities>\n");
		return s.toString();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) {
			return q;
		}
		for (String part : raw.split("&")) {
			int i = part.indexOf('=');
			if (i > 0) {
				q.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8).toUpperCase(Locale.ROOT),
						URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new TileServer(port).start();
		System.out.println("tile server on 127.0.0.1:" + port);
	}
}
