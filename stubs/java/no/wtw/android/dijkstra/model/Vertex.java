// Stand-in for the no.wtw.android dijkstra library (not served): a graph vertex holding a payload;
// two vertices are equal when their payloads are.
package no.wtw.android.dijkstra.model;

public class Vertex<T> {
	private final T payload;

	public Vertex(T payload) {
		this.payload = payload;
	}

	public T getPayload() {
		return payload;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Vertex)) {
			return false;
		}
		Object other = ((Vertex<?>) o).payload;
		return payload == null ? other == null : payload.equals(other);
	}

	@Override
	public int hashCode() {
		return payload == null ? 0 : payload.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(payload);
	}
}
