/*
 * Subclasses read the shared options with parseArgs and build their job with job, which wires the
 * EmitKey and EmitValue map output, the per-variable partitioner and BoaOutputFormat; mapper,
 * combiner and reducer classes are left unset here.
 */
package boa.runtime;

import boa.io.BoaOutputFormat;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;

/**
 * Parses a query's options and sets up its Hadoop job.
 */
public abstract class BoaRunner extends Configured implements Tool {
	/**
	 * Static and filled once, so every runner accepts the same options.
	 */
	private static final Options options = new Options();

	static {
		options.addOption("b", "block", false, "wait for the job, printing its progress");
		options.addOption("p", "profile", false, "profile the first map task");
		options.addOption("j", "job", true, "record the job's status under this ID");
		options.addOption("a", "ast", true, "the AST store (default: <inputDir>/ast)");
		options.addOption("c", "comments", true, "the comments store");
	}

	public static Options getOptions() {
		return options;
	}

	protected CommandLine parseArgs(final String[] args, final String usage) throws ParseException {
		try {
			// Arguments that are not options stay in the returned CommandLine's getArgs, such as
			// the input and output paths.
			return new PosixParser().parse(options, args);
		} catch (final ParseException e) {
			System.err.println(e.getMessage());
			printHelp(usage);
			// Rethrown after the message and usage are printed, so the caller decides the exit
			// code.
			throw e;
		}
	}

	protected void printHelp(final String usage) {
		new HelpFormatter().printHelp(getClass().getName() + " [options] " + usage, options);
	}

	public Job job(final Path[] inputPaths, final Path outputPath) throws IOException {
		final Job job = Job.getInstance(getConf());

		for (final Path path : inputPaths)
			FileInputFormat.addInputPath(job, path);
		FileOutputFormat.setOutputPath(job, outputPath);

		// Replaces the default hash partitioning, so all keys of one variable reach the same
		// reducer.
		job.setPartitionerClass(BoaPartitioner.class);
		job.setMapOutputKeyClass(EmitKey.class);
		job.setMapOutputValueClass(EmitValue.class);
		job.setOutputFormatClass(BoaOutputFormat.class);

		return job;
	}
}
