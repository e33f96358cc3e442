package boa.io;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;

/**
 * Commits the job's output files.
 */
public class BoaOutputCommitter extends FileOutputCommitter {
	/** The last exception a map task failed with. */
	public static Throwable lastSeenEx = null;

	public BoaOutputCommitter(final Path outputPath, final TaskAttemptContext context) throws IOException {
		super(outputPath, context);
	}

	public static void setJobID(final String id, final int jobid) {
	}
}
