/*
 * Holds two nullable values in public mutable fields, comparing and hashing them by value.
 */
package cookies;

import app.web.MessageBuilder;

/**
 * Helper class for a Key-Value pair
 */
public class Pair<A, B>
{
	public A first;
	public B second;

	public Pair(A first, B second) {
		super();
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		// Each side matches when both are null or when this side's equals accepts the other's; a
		// non-Pair argument is never equal.
		if ((!(o instanceof Pair)) ||
				!((this.first == null && ((Pair<?, ?>) o).first == null) || (this.first != null && this.first.equals(((Pair<?, ?>) o).first)))) return false;
		return (this.second == null && ((Pair<?, ?>) o).second == null) || (this.second != null && this.second.equals(((Pair<?, ?>) o).second));
	}

	@Override
	public int hashCode() {
		// Null cases add distinct offsets, so (null, "a") hashes to "a".hashCode() + 1.
		if (first == null) return (second == null) ? 0 : second.hashCode() + 1;
		else if(second == null) return first.hashCode() + 2;
		else return first.hashCode() * 17 + second.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = MessageBuilder.build("Pair[");
        sb.append(first).append(",");
        sb.append(second).append("]");
        return sb.toString();
    }

}
