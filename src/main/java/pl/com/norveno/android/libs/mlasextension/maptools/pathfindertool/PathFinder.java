/*
 * Routes a list of map points over the road network and gathers statistics on the roads it uses.
 * run snaps each point to its nearest road segment, then joins each pair of neighbouring points
 * with findPathBetween. That method either cuts a piece out of a single segment, or asks the
 * shared solver from DijkstraAlgorithmHelper for the cheapest of four node pairings and attaches
 * partial segments to both ends of the node path. While the path is stitched together,
 * prepareRoadInformation adds up lengths by ownership and the strictest limits, and
 * addToLimitations collects limited road geometry. All of this state is reset at the start of run
 * and read through the getters afterwards. The solver must already be built before run joins two
 * different segments.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool;

import android.content.Context;
import android.util.Pair;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import no.wtw.android.dijkstra.exception.PathNotFoundException;
import no.wtw.android.dijkstra.model.Vertex;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.db.GraphDb;
import pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.model.GSiec;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.tools.KilometerageCalculator;
import pl.com.norveno.android.libs.properties.AppProperties;

public class PathFinder {
	/**
	 * Half-width of the square box searched around a point for its nearest road, in units of the
	 * selected map CRS.
	 */
	private static final int extent = 1000;
	/**
	 * Route length charged to the ownership values "DROGI L", "DROGI P" and "DROGI W".
	 */
	private double drogiL, drogiP, drogiW;
	private final List<Coordinate> coordinates = new ArrayList<Coordinate>();
	/**
	 * Once any road on the route carries ogr_brakp or ogr_pnnach, the flag stays true until the
	 * next run.
	 */
	private boolean brakP = false, pnnach = false;
	/**
	 * Double.MAX_VALUE means no road on the route had this limit; the same holds for the three
	 * minima below.
	 */
	private double minOgrNosn = Double.MAX_VALUE;
	private double minOgrWys = Double.MAX_VALUE;
	private double minOgrSzer = Double.MAX_VALUE;
	private double minOgrNach = Double.MAX_VALUE;
	/**
	 * Holds partial lines or whole segment geometries for route pieces on roads where
	 * hasLimitations is true; the getter returns this same list, which run clears.
	 */
	private List<Geometry> roadsWithLimitations = new ArrayList<Geometry>();
	private final List<GSiec> allGSiec;


	public PathFinder() {
		final GraphDb db = new GraphDb(AMLDatabase.getInstance());
		// Read once per instance and reused by every run to turn solver vertex pairs back into
		// geometry.
		allGSiec = db.getAllGSiec();
	}

	public List<Geometry> getRoadsWithLimitations() {
		return roadsWithLimitations;
	}

	public boolean isPathFound() {
		return !coordinates.isEmpty();
	}

	public double getDistance() {
		return getDistanceFor(coordinates);
	}

	public LineString getPath() {
		return getLineStringFrom(coordinates);
	}

	private LineString getLineStringFrom(List<Coordinate> coords) {
		GeometryFactory factory = new GeometryFactory();
		return factory.createLineString(coords.toArray(new Coordinate[0]));
	}

	/**
	 * Sums the distances between neighbouring coordinates; it needs at least one coordinate,
	 * because get(0) throws on an empty list.
	 */
	private double getDistanceFor(List<Coordinate> coordinates) {
		Coordinate c1 = coordinates.get(0);
		double distance = 0;
		for (int i = 1; i < coordinates.size(); i++) {
			Coordinate c2 = coordinates.get(i);
			distance += JtsGeometryHelper.getDistanceBetween(c2, c1);
			c1 = c2;
		}
		return distance;
	}

	/**
	 * Returns null on success, an empty string if any point has a zero x or y, or a localized
	 * message when no road or no path is found.
	 */
	public String run(List<Coordinate> coords, Context context) {
		drogiL = 0;
		drogiP = 0;
		drogiW = 0;
		brakP = false;
		pnnach = false;
		minOgrNosn = Double.MAX_VALUE;
		minOgrWys = Double.MAX_VALUE;
		minOgrSzer = Double.MAX_VALUE;
		minOgrNach = Double.MAX_VALUE;
		roadsWithLimitations.clear();
		coordinates.clear();
		for (Coordinate coordinate : coords) {
			if(coordinate.x == 0 | coordinate.y == 0){
				return "";
			}
		}
		List<GSiec> closestGSiecList = new ArrayList<GSiec>();
		for (Coordinate coord : coords) {
			GSiec elem = getNearestRoad(coord);
			if (elem == null) {
				return context.getString(R.string.cannot_find_roads);
			}
			closestGSiecList.add(elem);
		}

		// each step joins point i with point i + 1
		int i = 0;
		// Needs at least two points. With three points, the first pass joins points 0 and 1 (i
		// becomes 1), and the second pass joins points 1 and 2 (i becomes 2, which is size - 1)
		// and then breaks.
		while (i < coords.size()) {
			GSiec one = closestGSiecList.get(i);
			Coordinate oneCoord = coords.get(i);
			i++;
			GSiec two = closestGSiecList.get(i);
			Coordinate twoCoord = coords.get(i);
			// The mode is read again for each leg, so it must match the mode the solver graph was
			// built with.
			final List<Coordinate> partList = findPathBetween(one, oneCoord, two, twoCoord, PathFinderPersister.getMode(context));
			// Legs found before this one stay in coordinates and in the statistics, so isPathFound
			// alone does not show that the run succeeded.
			if (partList == null) {
				return context.getString(R.string.cannot_find_path);
			}
			coordinates.addAll(partList);
			if (i == coords.size() - 1) {
				break;
			}
		}
		if (getPath() == null) {
			return context.getString(R.string.cannot_find_path);
		}
		return null;
	}

	private GSiec getNearestRoad(Coordinate coord) {
		// A square box 2 * extent wide, centred on the point.
		final MapExtent mapExt = new MapExtent(coord.x - extent, coord.y - extent, coord.x + extent, coord.y + extent);
		final int crsId = AppProperties.getInstance().getSelectedMapCrs();
		final GraphDb db = new GraphDb(AMLDatabase.getInstance());
		return db.getNearestRoad(crsId, mapExt);
	}

	private List<Coordinate> findPathBetween(GSiec start, Coordinate init, GSiec end, Coordinate fin, PathFinderModes mode) {
		final List<Coordinate> newCoords = new ArrayList<Coordinate>();
		Coordinate init_d = null;
		Coordinate fin_d = null;
		if (start.equals(end)) {
			init_d = KilometerageCalculator.findTheClosestPoint(start.geometry, init);
			fin_d = KilometerageCalculator.findTheClosestPoint(end.geometry, fin);
		} else {
			init_d = KilometerageCalculator.findTheClosestPoint(start.geometry, init);
			fin_d = KilometerageCalculator.findTheClosestPoint(end.geometry, fin);
		}
		// If both points get equal pairs from findTheClosestPair on the same segment, they are
		// joined by a straight line between their snapped points.
		Pair<Coordinate, Coordinate> initPair = KilometerageCalculator.findTheClosestPair(init, start.geometry.getCoordinates());
		Pair<Coordinate, Coordinate> finPair = KilometerageCalculator.findTheClosestPair(fin, end.geometry.getCoordinates());
		if (init_d == null || fin_d == null) {
			return null;
		}

		if (start.equals(end)) {
			if (isItTheSameSectionOfOneRoad(initPair, finPair)) {
				newCoords.addAll(Arrays.asList(new Coordinate[] { init_d, fin_d }));
			} else {
				newCoords.addAll(getCoordinatesBetween(start, init_d, fin_d));
			}
			// A leg inside one segment charges only the measured piece, never the full segment
			// length.
			prepareRoadInformation(start, getDistanceFor(newCoords));
			addToLimitations(start, newCoords);

		}

		else {
			// Each segment is split at its snapped point into a piece from its first coordinate
			// and a piece to its last coordinate, so either end can connect to the graph.
			final List<Coordinate> startWy_we = getCoordinatesBetween(start, start.geometry.getCoordinate(), init_d);
			final List<Coordinate> startWe_wy = getCoordinatesBetween(start, init_d, start.geometry.getCoordinates()[start.geometry.getCoordinates().length - 1]);

			final double startWy_wePath = getDistanceFor(startWy_we);
			final double startWe_wyPath = getDistanceFor(startWe_wy);

			final List<Coordinate> endWy_we = getCoordinatesBetween(end, end.geometry.getCoordinate(), fin_d);
			final List<Coordinate> endWe_wy = getCoordinatesBetween(end, fin_d, end.geometry.getCoordinates()[end.geometry.getCoordinates().length - 1]);

			final double endWy_wePath = getDistanceFor(endWy_we);
			final double endWe_wyPath = getDistanceFor(endWe_wy);

			// Four pairings: leave start from wezelWe or wezelWy, and reach end at wezelWy or
			// wezelWe. Double.MAX_VALUE marks a pairing with no route.
			double dijWeWe = Double.MAX_VALUE, dijWyWe = Double.MAX_VALUE, dijWyWy = Double.MAX_VALUE, dijWeWy = Double.MAX_VALUE;
			LinkedList<Vertex> pathToWeWe = null, pathToWyWe = null, pathToWyWy = null, pathToWeWy = null;
			try {
				// This execute also serves the next try block, which reads end.wezelWe without a
				// new execute. Likewise, the execute from wezelWy serves the last block, so moving
				// these blocks changes which source each result uses.
				DijkstraAlgorithmHelper.getAlgorithm().execute(new Vertex<Integer>(start.wezelWe));
				pathToWeWe = DijkstraAlgorithmHelper.getAlgorithm().getPath(new Vertex<Integer>(end.wezelWy));
				final int dl = DijkstraAlgorithmHelper.getAlgorithm().getDistance(new Vertex<Integer>(end.wezelWy));
				dijWeWe = getWeightOrDl(dl, start, startWy_wePath, end, endWe_wyPath, mode);
			} catch (PathNotFoundException e) {
				dijWeWe = Double.MAX_VALUE;
			}
			try {
				pathToWyWe = DijkstraAlgorithmHelper.getAlgorithm().getPath(new Vertex<Integer>(end.wezelWe));
				final int dl = DijkstraAlgorithmHelper.getAlgorithm().getDistance(new Vertex<Integer>(end.wezelWe));
				dijWyWe = getWeightOrDl(dl, start, startWy_wePath, end, endWy_wePath, mode);
			} catch (PathNotFoundException e) {
				dijWyWe = Double.MAX_VALUE;
			}
			try {
				DijkstraAlgorithmHelper.getAlgorithm().execute(new Vertex<Integer>(start.wezelWy));
				pathToWyWy = DijkstraAlgorithmHelper.getAlgorithm().getPath(new Vertex<Integer>(end.wezelWy));
				final int dl = DijkstraAlgorithmHelper.getAlgorithm().getDistance(new Vertex<Integer>(end.wezelWy));
				dijWyWy = getWeightOrDl(dl, start, startWe_wyPath, end, endWe_wyPath, mode);
			} catch (PathNotFoundException e) {
				dijWyWy = Double.MAX_VALUE;
			}
			try {
				pathToWeWy = DijkstraAlgorithmHelper.getAlgorithm().getPath(new Vertex<Integer>(end.wezelWe));
				final int dl = DijkstraAlgorithmHelper.getAlgorithm().getDistance(new Vertex<Integer>(end.wezelWe));
				dijWeWy = getWeightOrDl(dl, start, startWe_wyPath, end, endWy_wePath, mode);
			} catch (PathNotFoundException e) {
			}
			if (pathToWeWe == null && pathToWyWy == null && pathToWyWe == null && pathToWeWy == null) {
				return null;
			}
			// Ties go to the first match in the order WeWe, WyWy, WyWe, WeWy.
			double minDistance = getSmallestWeight(dijWeWe, dijWyWy, dijWyWe, dijWeWy);
			if (dijWeWe == minDistance) {
				// The pieces are reversed in place so that the start piece runs from the snapped
				// point away from it, and the end piece runs toward the end's snapped point.
				Collections.reverse(startWy_we);
				Collections.reverse(endWe_wy);
				newCoords.addAll(getCoordsForEntirePath(start, end, startWy_we, startWy_wePath, endWe_wy, endWe_wyPath, pathToWeWe));
			} else if (dijWyWy == minDistance) {
				Collections.reverse(endWe_wy);
				newCoords.addAll(getCoordsForEntirePath(start, end, startWe_wy, startWe_wyPath, endWe_wy, endWe_wyPath, pathToWyWy));
			} else if (dijWyWe == minDistance) {
				Collections.reverse(startWy_we);
				newCoords.addAll(getCoordsForEntirePath(start, end, startWy_we, startWy_wePath, endWy_we, endWy_wePath, pathToWyWe));
			} else if (dijWeWy == minDistance) {
				newCoords.addAll(getCoordsForEntirePath(start, end, startWe_wy, startWe_wyPath, endWy_we, endWy_wePath, pathToWeWy));
			}
		}
		return newCoords;
	}

	/**
	 * Charges both end pieces to the statistics, records their limits, and concatenates the start
	 * piece, the node-path geometry and the end piece. prepareGeometriesToShow also charges every
	 * whole segment it crosses.
	 */
	private List<Coordinate> getCoordsForEntirePath(GSiec start, GSiec end, List<Coordinate> startL, double startD, List<Coordinate> endL, double endD, LinkedList<Vertex> path) {
		List<Coordinate> coords = new ArrayList<Coordinate>();
		prepareRoadInformation(start, startD);
		prepareRoadInformation(end, endD);
		addToLimitations(start, startL);
		addToLimitations(end, endL);
		coords.addAll(startL);
		coords.addAll(prepareGeometriesToShow(path));
		coords.addAll(endL);
		return coords;
	}

	/**
	 * A fragment of two or more coordinates is added as a line. null stands for the whole segment,
	 * and a fragment of zero or one coordinate adds nothing.
	 */
	private void addToLimitations(GSiec siec, List<Coordinate> geomFragment) {
		if (siec.hasLimitations() && geomFragment != null && geomFragment.size() > 1) {
			roadsWithLimitations.add(getLineStringFrom(geomFragment));
		} else if (siec.hasLimitations() && geomFragment == null) {
			roadsWithLimitations.add(siec.geometry);
		}
	}

	/**
	 * In OPTIMAL mode the partial lengths are turned into weight so that they add to the graph's
	 * weights. Otherwise they add as lengths: in SHORTEST mode, dl 500 with pieces of 30 and 20
	 * gives 550.
	 */
	private double getWeightOrDl(int dl, GSiec start, double startD, GSiec end, double endD, PathFinderModes mode) {
		if (mode == PathFinderModes.OPTIMAL) {
			return dl + start.getWeightForDistance(startD) + end.getWeightForDistance(endD);
		} else {
			return dl + startD + endD;
		}
	}

	/**
	 * Exact coordinate equality on both members of both pairs.
	 */
	private boolean isItTheSameSectionOfOneRoad(Pair<Coordinate, Coordinate> d1, Pair<Coordinate, Coordinate> d2) {
		return d1.first.x == d2.first.x && d1.first.y == d2.first.y && d1.second.x == d2.second.x && d1.second.y == d2.second.y;
	}

	/**
	 * Walks the segment's coordinates, starting at whichever anchor (the first member of each
	 * closest pair) comes first, and stops at the other anchor. If the walk starts at second's
	 * anchor, the list is reversed so it runs from first to second. Example: on P0,P1,P2,P3, with
	 * first anchored at P1 and second at P3, the result is [first, P2, P3, second].
	 */
	private List<Coordinate> getCoordinatesBetween(GSiec gSiec, Coordinate first, Coordinate second) {
		boolean toReverse = false;
		final List<Coordinate> coords = new ArrayList<Coordinate>();
		Pair<Coordinate, Coordinate> shortestPairForFirst = KilometerageCalculator.findTheClosestPair(first, gSiec.geometry.getCoordinates());
		Pair<Coordinate, Coordinate> shortestPairForSecond = KilometerageCalculator.findTheClosestPair(second, gSiec.geometry.getCoordinates());
		if (shortestPairForFirst.first.equals2D(shortestPairForSecond.first)) {
			return new ArrayList<Coordinate>(Arrays.asList(first, second));
		}
		boolean started = false;
		Coordinate lastCoordinate = null;
		for (Coordinate concreteCordinate : gSiec.geometry.getCoordinates()) {
			if (shortestPairForFirst.first.equals2D(concreteCordinate) && !started) {
				started = true;
				// The real point stands in for its anchor at the start of the list.
				lastCoordinate = first;
			} else if (shortestPairForSecond.first.equals2D(concreteCordinate) && !started) {
				started = true;
				toReverse = true;
				lastCoordinate = second;
			} else {
				if (started) {
					coords.add(lastCoordinate);
					lastCoordinate = concreteCordinate;
				}
				if (shortestPairForFirst.first.equals2D(concreteCordinate) && started) {
					coords.add(concreteCordinate);
					coords.add(first);
					break;
				}
				if (shortestPairForSecond.first.equals2D(concreteCordinate) && started) {
					coords.add(concreteCordinate);
					coords.add(second);
					break;
				}
			}
		}
		if (toReverse) {
			Collections.reverse(coords);
		}
		return coords;
	}

	/**
	 * The first segment joining the two vertices in either direction wins; its coordinates are
	 * reversed when it is stored the other way, so they run from v1 to v2. A distance of 0 charges
	 * the full length. No match gives an empty list.
	 */
	private List<Coordinate> getRoadCoordinatesWith(Vertex v1, Vertex v2) {
		for (GSiec gSiec : allGSiec) {
			if (gSiec.wezelWe == (Integer) v1.getPayload() && gSiec.wezelWy == (Integer) v2.getPayload()) {
				prepareRoadInformation(gSiec, 0);
				addToLimitations(gSiec, null);
				return Arrays.asList(gSiec.geometry.getCoordinates());
			} else if (gSiec.wezelWy == (Integer) v1.getPayload() && gSiec.wezelWe == (Integer) v2.getPayload()) {
				prepareRoadInformation(gSiec, 0);
				addToLimitations(gSiec, null);
				List<Coordinate> coords = Arrays.asList(gSiec.geometry.getCoordinates());
				Collections.reverse(coords);
				return coords;
			}
		}
		return new ArrayList<Coordinate>();
	}

	/**
	 * A distance of 0 means the whole road was used, so its full length is added. Limit minima ignore 0,
	 * which marks no limit; untouched minima stay at Double.MAX_VALUE.
	 */
	private void prepareRoadInformation(GSiec gSiec, double distance) {
		// Any other wlasnosc value, null included, adds to none of the three totals.
		if ("DROGI W".equals(gSiec.wlasnosc)) {
			drogiW += distance == 0 ? getDistanceFor(Arrays.asList(gSiec.geometry.getCoordinates())) : distance;
		} else if ("DROGI P".equals(gSiec.wlasnosc)) {
			drogiP += distance == 0 ? getDistanceFor(Arrays.asList(gSiec.geometry.getCoordinates())) : distance;
		} else if ("DROGI L".equals(gSiec.wlasnosc)) {
			drogiL += distance == 0 ? getDistanceFor(Arrays.asList(gSiec.geometry.getCoordinates())) : distance;
		}
		if (gSiec.ogr_brakp && !brakP) {
			brakP = true;
		}
		if (gSiec.ogr_pnnach && !pnnach) {
			pnnach = true;
		}
		if (gSiec.ogr_nosn != 0 && gSiec.ogr_nosn < minOgrNosn) {
			minOgrNosn = gSiec.ogr_nosn;
		}
		if (gSiec.ogr_wys != 0 && gSiec.ogr_wys < minOgrWys) {
			minOgrWys = gSiec.ogr_wys;
		}
		if (gSiec.ogr_szer != 0 && gSiec.ogr_szer < minOgrSzer) {
			minOgrSzer = gSiec.ogr_szer;
		}
		if (gSiec.ogr_nach != 0 && gSiec.ogr_nach < minOgrNach) {
			minOgrNach = gSiec.ogr_nach;
		}

	}

	/**
	 * Turns the vertex path into segment geometry, one vertex pair at a time. For [A,B,C], the
	 * pair (A,B) is added when C arrives, then (B,C) because C is the last vertex. A path with
	 * fewer than two vertices gives no points.
	 */
	private List<Coordinate> prepareGeometriesToShow(LinkedList<Vertex> path) {
		List<Coordinate> points = new ArrayList<Coordinate>();
		if (path.size() < 2) {
			return points;
		}
		Vertex first = null;
		Vertex second = null;
		for (Vertex vertexInPath : path) {
			if (first == null) {
				first = vertexInPath;
			} else {
				if (second != null) {
					points.addAll(getRoadCoordinatesWith(first, second));
					first = second;
				}
				second = vertexInPath;
			}
			if (vertexInPath == path.getLast()) {
				points.addAll(getRoadCoordinatesWith(first, second));
			}
		}
		return points;
	}

	public double getDrogiL() {
		return drogiL;
	}

	public double getDrogiP() {
		return drogiP;
	}

	public double getDrogiW() {
		return drogiW;
	}

	public boolean isBrakP() {
		return brakP;
	}

	public boolean isPnnach() {
		return pnnach;
	}

	/**
	 * Double.MAX_VALUE here means no segment on the route reported a load limit.
	 */
	public double getMinOgrNosn() {
		return minOgrNosn;
	}

	public double getMinOgrWys() {
		return minOgrWys;
	}

	public double getMinOgrSzer() {
		return minOgrSzer;
	}

	public double getMinOgrNach() {
		return minOgrNach;
	}

	/**
	 * When all four pairings are Double.MAX_VALUE, the result is Double.MAX_VALUE and the first
	 * pairing, dijWeWe, matches it.
	 */
	private double getSmallestWeight(double dijWeWe, double dijWyWy, double dijWyWe, double dijWeWy) {
		double minDistance = dijWeWe;
		if (minDistance > dijWyWy) {
			minDistance = dijWyWy;
		}
		if (minDistance > dijWyWe) {
			minDistance = dijWyWe;
		}
		if (minDistance > dijWeWy) {
			minDistance = dijWeWy;
		}
		return minDistance;
	}

}
