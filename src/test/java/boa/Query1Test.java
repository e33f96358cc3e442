/*
 * Runs Query1 end to end on a fresh local dataset per test and checks its output files and jobs
 * table rows. part reads from the directory of the latest run, so it must follow the run it
 * checks; part n holds the n-th variable's lines, as BoaPartitioner routes each variable to its
 * own reducer.
 */
package boa;

import boa.io.BoaOutputCommitter;

import static boa.Dataset.call;
import static boa.Dataset.file;
import static boa.Dataset.keyword;
import static boa.Dataset.literal;
import static boa.Dataset.method;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

public class Query1Test {
	private String dir;

	/** Writes the dataset under target/ and runs Query1 on it with -b, its AST store given by -ast. */
	private int run(final Dataset dataset, final String... options) throws Exception {
		// nanoTime gives each run separate directories for its input, store and output.
		dir = "target/runs/" + System.nanoTime();
		dataset.write(dir + "/in", dir + "/ast");
		final List<String> args = new ArrayList<String>(Arrays.asList(options));
		// The two paths are the positional arguments; a run with just one path exits with 1.
		args.addAll(Arrays.asList("-b", "-ast", dir + "/ast", dir + "/in", dir + "/out"));
		return ToolRunner.run(new Query1(), args.toArray(new String[0]));
	}

	/** The lines of the output's part file n, the one of the n-th variable. */
	private List<String> part(final int n) throws IOException {
		// n must be one digit: part(4) reads part-r-00004.
		return Files.readAllLines(Paths.get(dir, "out", "part-r-0000" + n));
	}

	/** Row id of the jobs table: its Hadoop job ID, status and error. */
	private static String[] row(final int id) throws SQLException {
		try (final Connection connection = DriverManager.getConnection(BoaOutputCommitter.DATABASE);
				final PreparedStatement statement = connection.prepareStatement("SELECT hadoop_id, status, error FROM jobs WHERE id = ?")) {
			statement.setInt(1, id);
			final ResultSet row = statement.executeQuery();
			row.next();
			return new String[] { row.getString(1), row.getString(2), row.getString(3) };
		}
	}

	@Test
	public void oneFilesImportDecidesAndAMethodCountsOnce() throws Exception {
		// Only net.py's build is reported, once even though it has two Dense calls; stats.py, with
		// its other import and lowercase dense, adds nothing.
		assertEquals(0, run(new Dataset().project("example/mixed",
				file("net.py", "keras", method("build", call("Dense", keyword("activation", "relu")), call("Dense", literal("64")))),
				file("stats.py", "numpy", method("fit", call("dense", literal("8"), keyword("activation", "relu")))))));

		assertEquals(Arrays.asList("out[https://github.com/example/mixed/blob/master/net.py] = build"), part(1));
		assertEquals(Arrays.asList("totalViolation = 1"), part(4));
	}

	@Test
	public void wrongNumberOfPathsEndsTheRun() throws Exception {
		assertEquals(1, ToolRunner.run(new Query1(), new String[] { "stubs/dataset" }));
	}

	@Test
	public void recordsTheJobsOutcomeUnderItsJobId() throws Exception {
		// The id is from 1 to 2^30: 0 would disable recording, and a fresh random id avoids rows
		// from earlier runs.
		final int id = new Random().nextInt(1 << 30) + 1;
		assertEquals(0, run(new Dataset(), "-j", "" + id));
		assertTrue(row(id)[0].startsWith("job_local"));
		assertEquals("succeeded", row(id)[1]);

		final Dataset corrupt = new Dataset();
		// A record that does not parse as a Project makes the map fail, so the job ends with exit
		// 1 and its row is marked failed with the map error text.
		corrupt.records.put("example/bad", new byte[] { (byte) 0xff });
		assertEquals(1, run(corrupt, "-j", "" + (id + 1)));
		assertEquals("failed", row(id + 1)[1]);
		assertTrue(row(id + 1)[2].contains("map failure for key 'example/bad'"));
	}

	@Test
	public void reportsReluPassedToKerasLayers() throws Exception {
		// ReLU in another case still counts, while softmax in head and the other project's
		// lowercase call add nothing.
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
