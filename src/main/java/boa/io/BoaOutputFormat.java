/*
 * Plugs BoaOutputCommitter into text output, so committing or aborting the job also updates the
 * jobs table.
 */
package boa.io;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * Writes the reducers' text lines, committed by BoaOutputCommitter.
 */
public class BoaOutputFormat extends TextOutputFormat<Text, NullWritable> {
	public OutputCommitter getOutputCommitter(final TaskAttemptContext context) throws IOException {
		// The committer works on the output directory that BoaRunner.job set.
		return new BoaOutputCommitter(getOutputPath(context), context);
	}
}
