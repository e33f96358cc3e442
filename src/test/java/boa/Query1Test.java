package boa;

import static boa.Dataset.call;
import static boa.Dataset.file;
import static boa.Dataset.keyword;
import static boa.Dataset.literal;
import static boa.Dataset.method;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

public class Query1Test {
	private final String dir = "target/runs/" + System.nanoTime();

	/** Writes the dataset under target/ and runs Query1 on it with -b, its AST store given by -ast. */
	private int run(final Dataset dataset, final String... options) throws Exception {
		dataset.write(dir + "/in", dir + "/ast");
		final List<String> args = new ArrayList<String>(Arrays.asList(options));
		args.addAll(Arrays.asList("-b", "-ast", dir + "/ast", dir + "/in", dir + "/out"));
		return ToolRunner.run(new Query1(), args.toArray(new String[0]));
	}

	/** The lines of the output's part file n, the one of the n-th variable. */
	private List<String> part(final int n) throws IOException {
		return Files.readAllLines(Paths.get(dir, "out", "part-r-0000" + n));
	}

	@Test
	public void reportsReluPassedToKerasLayers() throws Exception {
		assertEquals(0, run(new Dataset()
				.project("example/net",
						file("model.py", "keras.layers",
								method("build", call("Dense", literal("64"), keyword("activation", "ReLU"))),
								method("head", call("Dense", literal("10"), keyword("activation", "softmax")))))
				.project("example/plain",
						file("plain.py", "numpy", method("fit", call("dense", keyword("activation", "relu")))))));

		assertEquals(2, part(0).stream().filter(line -> line.startsWith("nodePrint = {")).count());
		assertEquals(Arrays.asList("out[https://github.com/example/net/blob/master/model.py] = build"), part(1));
		assertEquals(Arrays.asList("totalViolation = 1"), part(4));
	}
}
