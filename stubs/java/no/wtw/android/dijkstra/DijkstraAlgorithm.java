// Stand-in for the no.wtw.android dijkstra library (not served): Dijkstra's shortest paths over a
// Graph. execute(source) computes the distances from source; getPath/getDistance read them.
package no.wtw.android.dijkstra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import no.wtw.android.dijkstra.exception.PathNotFoundException;
import no.wtw.android.dijkstra.model.Edge;
import no.wtw.android.dijkstra.model.Graph;
import no.wtw.android.dijkstra.model.Vertex;

public class DijkstraAlgorithm {
	private final Map<Vertex, List<Edge>> adjacency = new HashMap<Vertex, List<Edge>>();
	private final Map<Vertex, Integer> distances = new HashMap<Vertex, Integer>();
	private final Map<Vertex, Vertex> predecessors = new HashMap<Vertex, Vertex>();
	private Vertex source;

	public DijkstraAlgorithm(Graph graph) {
		for (Edge edge : graph.getEdges()) {
			List<Edge> out = adjacency.get(edge.getSource());
			if (out == null) {
				out = new ArrayList<Edge>();
				adjacency.put(edge.getSource(), out);
			}
			out.add(edge);
		}
	}

	public void execute(Vertex source) {
		this.source = source;
		distances.clear();
		predecessors.clear();
		distances.put(source, 0);
		PriorityQueue<Object[]> queue = new PriorityQueue<Object[]>(11, (a, b) -> Integer.compare((Integer) a[1], (Integer) b[1]));
		queue.add(new Object[]{source, 0});
		while (!queue.isEmpty()) {
			Object[] head = queue.poll();
			Vertex u = (Vertex) head[0];
			int d = (Integer) head[1];
			if (d > distances.get(u)) {
				continue;
			}
			List<Edge> out = adjacency.get(u);
			if (out == null) {
				continue;
			}
			for (Edge edge : out) {
				int nd = d + edge.getWeight();
				Integer old = distances.get(edge.getDestination());
				if (old == null || nd < old) {
					distances.put(edge.getDestination(), nd);
					predecessors.put(edge.getDestination(), u);
					queue.add(new Object[]{edge.getDestination(), nd});
				}
			}
		}
	}

	public LinkedList<Vertex> getPath(Vertex target) throws PathNotFoundException {
		if (source == null || !distances.containsKey(target)) {
			throw new PathNotFoundException();
		}
		LinkedList<Vertex> path = new LinkedList<Vertex>();
		Vertex step = target;
		path.add(step);
		while (predecessors.get(step) != null) {
			step = predecessors.get(step);
			path.addFirst(step);
		}
		return path;
	}

	public int getDistance(Vertex target) throws PathNotFoundException {
		Integer d = distances.get(target);
		if (d == null) {
			throw new PathNotFoundException();
		}
		return d;
	}
}
