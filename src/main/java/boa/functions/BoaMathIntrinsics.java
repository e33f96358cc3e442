package boa.functions;

import java.util.Random;

/**
 * The static field means all code in one JVM shares one generator.
 */
public class BoaMathIntrinsics {
	/** The source of random values, seeded by the mapper for each project. */
	public static Random random = new Random();
}
