package boa.aggregators;

import boa.io.EmitValue;

import java.util.Collection;

/**
 * Aggregates the values emitted under one key into its results.
 */
public interface Aggregator {
	/**
	 * Each returned string becomes one output line or one combined value.
	 */
	Collection<String> aggregate(Iterable<EmitValue> values);
}
