// Stand-in for the no.wtw.android dijkstra library (not served): the edges of a directed graph.
package no.wtw.android.dijkstra.model;

import java.util.ArrayList;
import java.util.List;

public class Graph {
	private final List<Edge> edges;

	public Graph(List<Edge> edges) {
		this.edges = new ArrayList<Edge>(edges);
	}

	public List<Edge> getEdges() {
		return edges;
	}
}
