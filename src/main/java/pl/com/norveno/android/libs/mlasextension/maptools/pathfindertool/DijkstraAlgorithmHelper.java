/*
 * Builds one shared routing graph from every road segment in the database and keeps the resulting
 * Dijkstra solver in static state. Segments whose limits clash with the vehicle settings stored by
 * PathFinderPersister are left out. Each kept segment becomes two directed edges, so a route can
 * cross it either way. rebuildGraphModel must run before getAlgorithm returns anything other than
 * null, and it must run again after the settings change.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import no.wtw.android.dijkstra.DijkstraAlgorithm;
import no.wtw.android.dijkstra.model.Edge;
import no.wtw.android.dijkstra.model.Graph;
import no.wtw.android.dijkstra.model.Vertex;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.db.GraphDb;
import pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.model.GSiec;

public class DijkstraAlgorithmHelper {
	private static DijkstraAlgorithm dijkstraAlgorithm;
	private final static List<Edge> model = new ArrayList<Edge>();

	public static void rebuildGraphModel(Context context) {
		final GraphDb db = new GraphDb(AMLDatabase.getInstance());
		final List<GSiec> allGSiec = db.getAllGSiec();
		// The old solver is dropped before the edge list is cleared, so it is never left pointing
		// at an emptied model.
		dijkstraAlgorithm = null;
		model.clear();
		final boolean avoidBadConditionRoads = PathFinderPersister.isAvoidBadConditionRoadsEnabled(context);
		final float loadCapacity = PathFinderPersister.getLoadCapacity(context);
		final float minVerticalGauge = PathFinderPersister.getMinVerticalGauge(context);
		final float minHorizontalGauge = PathFinderPersister.getMinHorizontalGauge(context);
		final float minRoadWidth = PathFinderPersister.getMinRoadWidth(context);
		final boolean ignoreNoEntry = PathFinderPersister.isIgnoreNoEntryEnabled(context);
		final boolean avoidOvernormativeSlope = PathFinderPersister.isAvoidOvernormativeSlopeEnabled(context);
		for (GSiec gSiec : allGSiec) {
			// A zero limit on a segment means the segment has no such limit, so that limit never
			// excludes it. Example: with minVerticalGauge 4, a segment with ogr_wys 3.5 is
			// dropped, and one with ogr_wys 0 is kept.
			if ((gSiec.ogr_wys != 0 && gSiec.ogr_wys < minVerticalGauge)
					|| (gSiec.ogr_szer != 0 && gSiec.ogr_szer < minHorizontalGauge)
					|| (gSiec.szer_j != 0 && gSiec.szer_j < minRoadWidth)
					|| (gSiec.stan != null && avoidBadConditionRoads && gSiec.stan.equals("ZLY"))
					|| (gSiec.ogr_nosn != 0 && loadCapacity > gSiec.ogr_nosn)
					|| (gSiec.ogr_brakp && !ignoreNoEntry)
					|| (gSiec.ogr_pnnach && avoidOvernormativeSlope)
					) { // if any of the limits, the road is left out of the graph

		
			} else {
				final int weight;
				// In OPTIMAL mode the segment's precomputed weight is the cost; in any other mode
				// the cost is its length dl.
				if (PathFinderPersister.getMode(context) == PathFinderModes.OPTIMAL) {
					weight = gSiec.weight;
				} else {
					weight = gSiec.dl;
				}
				// Two edges per segment make the graph undirected for the solver.
				model.add(new Edge(new Vertex<Integer>(gSiec.wezelWe), new Vertex<Integer>(gSiec.wezelWy), weight));
				model.add(new Edge(new Vertex<Integer>(gSiec.wezelWy), new Vertex<Integer>(gSiec.wezelWe), weight));
			}
		}
		Graph graph = new Graph(model);
		dijkstraAlgorithm = new DijkstraAlgorithm(graph);
	}

	public static DijkstraAlgorithm getAlgorithm() {
		return dijkstraAlgorithm;
	}

}
