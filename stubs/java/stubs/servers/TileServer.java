// Stand-in for the online map servers the app reads (WMS GetCapabilities/GetMap, WMTS GetTile, TMS
// tiles, the TCloud preview WMS). A small HTTP server on 127.0.0.1 that draws each image it is asked
// for: a background coloured after the layer name, a grid line at every round map coordinate inside
// the requested box, and a frame, so each box gives its own picture.
// It also serves the TCloud vector data of the data set it is given (addCloudLayer), kept in a SpatiaLite
// database (the system's mod_spatialite; its ExportSHP needs SPATIALITE_SECURITY=relaxed):
//   POST /tcloud/layers {clipArea, clipAreaSrs}  -> the layers with features in the area, each with their
//                                                   count, geometry type and size (the clipped geometries' bytes)
//   POST /tcloud/data {clipArea, clipAreaSrs, tSrs, language, layers: [{layer}]} -> a zip package: per layer its
//        features clipped to the area in tSrs as a shapefile and its .def, the styles in the resource folder,
//        the map definition and the resource definition (file names as setCloudPackageNames gives them)
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.SQLiteConfig;

public class TileServer {

	/** The port the app's settings point at (string resources of the map part). */
	public static final int DEFAULT_PORT = 18085;
	/** Web Mercator half extent, for TMS/XYZ and WMTS tiles. */
	private static final double MERC = 20037508.342789244;

	private final HttpServer server;
	/** Requests served, by kind (GetCapabilities, GetMap, GetTile, tms, tcloud/layers, tcloud/data). */
	public final Map<String, AtomicInteger> requests = new HashMap<>();
	/** The TCloud data set: layer -> {title, geometry type, SLD style}; its features are tables of the database. */
	private final Map<String, String[]> cloudLayers = new LinkedHashMap<>();
	private Connection cloud;
	/** The package's map definition file, resource definition file and resource folder. */
	private String[] cloudPackageNames;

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
			if (path.equals("/tcloud/layers") || path.equals("/tcloud/data")) {
				count(path.substring(1));
				JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (path.equals("/tcloud/layers")) {
					send(ex, 200, "application/json", cloudLayerList(body).getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "application/zip", cloudPackage(body));
				}
			} else if (path.startsWith("/tms/")) {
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
		} catch (Exception e) {
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	public void setCloudPackageNames(String mapDefFile, String resourcesDefFile, String resourcesDir) {
		cloudPackageNames = new String[] {mapDefFile, resourcesDefFile, resourcesDir};
	}

	/**
	 * Adds a layer to the TCloud data set: its features as WKT in EPSG:srid (one geometry type), each with a name
	 * (the layer's one attribute), and its SLD style.
	 */
	public synchronized void addCloudLayer(String layer, String title, int srid, String sld, String[] wkt, String[] names)
			throws SQLException {
		if (cloud == null) {
			SQLiteConfig config = new SQLiteConfig();
			config.enableLoadExtension(true);
			cloud = new org.sqlite.JDBC().connect("jdbc:sqlite::memory:", config.toProperties());
			sql("SELECT load_extension('mod_spatialite')");
			sql("SELECT InitSpatialMetadata(1)");
		}
		String type = sql("SELECT GeometryType(GeomFromText(?))", wkt[0])[0];
		sql("CREATE TABLE \"" + layer + "\" (name TEXT)");
		sql("SELECT AddGeometryColumn(?, 'geom', ?, ?, 'XY')", layer, srid, type);
		for (int i = 0; i < wkt.length; i++) {
			sql("INSERT INTO \"" + layer + "\" (name, geom) VALUES (?, GeomFromText(?, ?))", names[i], wkt[i], srid);
		}
		cloudLayers.put(layer, new String[] {title, type, sld});
	}

	/** The layers with features in the request's clip area: count, type and the bytes of the clipped geometries. */
	private synchronized String cloudLayerList(JSONObject request) throws Exception {
		JSONArray layers = new JSONArray();
		long base = 0;
		for (Map.Entry<String, String[]> layer : cloudLayers.entrySet()) {
			String[] clipped = sql(clip(layer.getKey(), "count(*), total(length(AsBinary(Intersection(l.geom, c.g))))"),
					request.getString("clipArea"), srid(request.getString("clipAreaSrs")), layer.getKey());
			int count = Integer.parseInt(clipped[0]);
			if (count > 0) {
				layers.put(new JSONObject().put("layer", layer.getKey()).put("name", layer.getValue()[0])
						.put("description", count + " features").put("size", (long) Double.parseDouble(clipped[1]))
						.put("type", layer.getValue()[1]).put("features_count", count));
				base += layer.getValue()[2].length();
			}
		}
		return new JSONObject().put("basePackageSize", base).put("layers", layers).toString();
	}

	/**
	 * SELECT columns FROM the layer (l) and the clip area (c.g) WHERE they meet; the parameters of the columns come
	 * first, then the area's WKT, its SRID and the layer's name.
	 */
	private static String clip(String layer, String columns) {
		return "SELECT " + columns + " FROM \"" + layer + "\" l, (SELECT ST_Transform(GeomFromText(?, ?),"
				+ " (SELECT srid FROM geometry_columns WHERE f_table_name = lower(?))) AS g) c WHERE Intersects(l.geom, c.g)";
	}

	/** The package of the requested layers, clipped to the area and in the target system. */
	private synchronized byte[] cloudPackage(JSONObject request) throws Exception {
		File dir = Files.createTempDirectory("tcloud").toFile();
		File styles = new File(dir, cloudPackageNames[2]);
		styles.mkdirs();
		int target = srid(request.getString("tSrs"));
		StringBuilder mapDef = new StringBuilder("<SldInfo><Lang>").append(request.optString("language")).append("</Lang><LayerList>");
		StringBuilder resources = new StringBuilder("<ResourceInfo><ResourceList>");
		JSONArray layers = request.getJSONArray("layers");
		for (int i = 0; i < layers.length(); i++) {
			String layer = layers.getJSONObject(i).getString("layer");
			String[] def = cloudLayers.get(layer);
			String type = def[1].startsWith("MULTI") ? def[1] : "MULTI" + def[1];
			int kind = type.equals("MULTIPOINT") ? 1 : type.equals("MULTILINESTRING") ? 2 : 3;
			sql("CREATE TABLE package (name TEXT)");
			sql("SELECT AddGeometryColumn('package', 'geom', ?, ?, 'XY')", target, type);
			sql("INSERT INTO package (name, geom) " + clip(layer, "l.name, CastToMulti(CollectionExtract(ST_Transform(Intersection(l.geom, c.g), ?), ?))"),
					target, kind, request.getString("clipArea"), srid(request.getString("clipAreaSrs")), layer);
			sql("SELECT ExportSHP('package', 'geom', ?, 'UTF-8')", new File(dir, layer).getPath());
			sql("SELECT DropGeoTable('package')");
			Files.write(new File(dir, layer + ".def").toPath(), ("<LayerInfo><FeatureType><Layer><Name>" + layer + "</Name><Title>" + def[0]
					+ "</Title><Encoding>UTF-8</Encoding><SRS>EPSG:" + target + "</SRS><GeometryType>" + type + "</GeometryType>"
					+ "<FieldList><Field><Name>name</Name><Title>Name</Title><Type>STRING</Type><Visible>1</Visible><Searchable>1</Searchable>"
					+ "</Field></FieldList></Layer></FeatureType></LayerInfo>").getBytes(StandardCharsets.UTF_8));
			Files.write(new File(styles, layer + ".sld").toPath(), def[2].getBytes(StandardCharsets.UTF_8));
			mapDef.append("<Layer><Name>").append(layer).append("</Name><Title>").append(def[0]).append("</Title><StyleList><Style><Title>")
					.append(def[0]).append("</Title><SLDFile>").append(layer).append(".sld</SLDFile></Style></StyleList></Layer>");
			resources.append("<Resource><File>").append(layer).append(".sld</File><Type>STYLE</Type><Format>PLAIN</Format></Resource>");
		}
		Files.write(new File(dir, cloudPackageNames[0]).toPath(), mapDef.append("</LayerList></SldInfo>").toString().getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, cloudPackageNames[1]).toPath(), resources.append("</ResourceList></ResourceInfo>").toString().getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> files = Files.walk(dir.toPath())) {
			for (File f : files.map(Path::toFile).filter(File::isFile).toArray(File[]::new)) {
				zip.putNextEntry(new ZipEntry(dir.toPath().relativize(f.toPath()).toString()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
				f.delete();
			}
		}
		styles.delete();
		dir.delete();
		return out.toByteArray();
	}

	private static int srid(String epsg) {
		return Integer.parseInt(epsg.substring(epsg.indexOf(':') + 1));
	}

	/** Runs the statement with the parameters; the first row of its result, if any. */
	private String[] sql(String sql, Object... parameters) throws SQLException {
		try (PreparedStatement statement = cloud.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setObject(i + 1, parameters[i]);
			}
			if (!statement.execute()) {
				return null;
			}
			try (ResultSet rs = statement.getResultSet()) {
				String[] row = new String[rs.getMetaData().getColumnCount()];
				if (rs.next()) {
					for (int i = 0; i < row.length; i++) {
						row[i] = rs.getString(i + 1);
					}
				}
				return row;
			}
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
