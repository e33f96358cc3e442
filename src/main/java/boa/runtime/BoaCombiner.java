package boa.runtime;

import boa.aggregators.Aggregator;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;
import java.util.HashMap;

import org.apache.hadoop.mapreduce.Reducer;

/**
 * Reduces each variable's values by its aggregator to partial results; a variable with no
 * aggregator passes its values through unchanged.
 */
public abstract class BoaCombiner extends Reducer<EmitKey, EmitValue, EmitKey, EmitValue> {
	/**
	 * Keyed by variable name and filled by subclasses; a name with no entry is passed through.
	 */
	protected final HashMap<String, Aggregator> aggregators = new HashMap<String, Aggregator>();

	protected void reduce(final EmitKey key, final Iterable<EmitValue> values, final Context context) throws IOException, InterruptedException {
		final Aggregator aggregator = this.aggregators.get(key.getName());
		if (aggregator == null) {
			// Copied out one by one, so the reducer still sees each value.
			for (final EmitValue value : values)
				context.write(key, value);
		} else {
			// Partial results come back as values, so the reducer's aggregator must accept its own
			// output, e.g. a sum "5" is summed again.
			for (final String result : aggregator.aggregate(values))
				context.write(key, new EmitValue(result));
		}
	}
}
