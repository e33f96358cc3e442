/*
 * Parses each value as a long and returns their total as the only result, so no values at all give
 * "0".
 */
package boa.aggregators;

import boa.io.EmitValue;

import java.util.Collection;
import java.util.Collections;

/**
 * Sums integer values.
 */
public class IntSumAggregator implements Aggregator {
	public Collection<String> aggregate(final Iterable<EmitValue> values) {
		long sum = 0L;
		for (final EmitValue value : values)
			sum += Long.parseLong(value.toString());
		return Collections.singletonList(Long.toString(sum));
	}
}
