/*
 * Each aggregator result becomes its own output line "key = result", the key text being the name
 * plus any index, as in "totalViolation = 1".
 */
package boa.runtime;

import boa.aggregators.Aggregator;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;
import java.util.HashMap;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Reduces each variable's values by its aggregator and writes one line per result.
 */
public abstract class BoaReducer extends Reducer<EmitKey, EmitValue, Text, NullWritable> {
	protected final HashMap<String, Aggregator> aggregators = new HashMap<String, Aggregator>();

	protected void reduce(final EmitKey key, final Iterable<EmitValue> values, final Context context) throws IOException, InterruptedException {
		// Every emitted name must have an aggregator registered; for a name without one, get
		// returns null and the call throws.
		for (final String result : this.aggregators.get(key.getName()).aggregate(values))
			context.write(new Text(key + " = " + result), NullWritable.get());
	}
}
