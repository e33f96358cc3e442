package boa.aggregators;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Keeps each distinct value once.
 */
public class SetAggregator extends CollectionAggregator {
	protected Collection<String> collection() {
		// LinkedHashSet drops repeats and keeps first-seen order.
		return new LinkedHashSet<String>();
	}
}
