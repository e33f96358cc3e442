package boa.aggregators;

import boa.io.EmitValue;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps every value, repeats included.
 */
public class CollectionAggregator implements Aggregator {
	public Collection<String> aggregate(final Iterable<EmitValue> values) {
		// Subclasses pick the collection, so its add rule decides whether repeats survive.
		final Collection<String> results = collection();
		for (final EmitValue value : values)
			results.add(value.toString());
		return results;
	}

	/** The collection that the values are gathered in. */
	protected Collection<String> collection() {
		// An ArrayList keeps insertion order and every repeat.
		return new ArrayList<String>();
	}
}
