package boa.runtime;

import boa.io.EmitKey;
import boa.io.EmitValue;

import java.util.Arrays;

import org.apache.hadoop.mapreduce.Partitioner;

/**
 * Sends every key of a variable to the reducer numbered by the variable's place in the list.
 */
public class BoaPartitioner extends Partitioner<EmitKey, EmitValue> {
	/**
	 * Static: setVariableNames must run in the JVM that partitions, before getPartition.
	 */
	private static String[] variableNames;

	public static void setVariableNames(final String[] names) {
		variableNames = names;
	}

	public int getPartition(final EmitKey key, final EmitValue value, final int partitions) {
		// The name's place modulo partitions, e.g. the fifth name with 3 partitions goes to 1.
		return Arrays.asList(variableNames).indexOf(key.getName()) % partitions;
	}
}
