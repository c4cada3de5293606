// Stand-in for the no.wtw.android dijkstra library (not served): a directed, weighted edge.
package no.wtw.android.dijkstra.model;

public class Edge {
	private final Vertex source;
	private final Vertex destination;
	private final int weight;

	public Edge(Vertex source, Vertex destination, int weight) {
		this.source = source;
		this.destination = destination;
		this.weight = weight;
	}

	public Vertex getSource() {
		return source;
	}

	public Vertex getDestination() {
		return destination;
	}

	public int getWeight() {
		return weight;
	}
}
