/*
 * Runs a Hadoop MapReduce job over serialized projects that reports methods passing a literal
 * containing "relu" as an argument to chosen layer calls, in files whose imports match "keras".
 * The run method reads the command line, configures and submits the job, and can poll it until it
 * ends. Each map call decodes one project and walks it with a visitor that shares mapper fields
 * (filename, methodName, taintRhs, isViolated) with a second visitor that inspects call arguments.
 * Namespace JSON, flagged locations and counts are emitted under string keys, which the combiner
 * and reducer fold with sum, set and collection aggregators.
 */
package boa;

import boa.aggregators.CollectionAggregator;
import boa.aggregators.IntSumAggregator;
import boa.aggregators.SetAggregator;
import boa.functions.BoaAstIntrinsics;
import boa.functions.BoaIntrinsics;
import boa.functions.BoaMathIntrinsics;
import boa.functions.BoaStringIntrinsics;
import boa.io.BoaOutputCommitter;
import boa.io.EmitKey;
import boa.io.EmitValue;
import boa.runtime.BoaAbstractVisitor;
import boa.runtime.BoaCombiner;
import boa.runtime.BoaMapper;
import boa.runtime.BoaPartitioner;
import boa.runtime.BoaReducer;
import boa.runtime.BoaRunner;
import boa.types.Ast;
import boa.types.Code;
import boa.types.Diff;
import boa.types.Shared;
import boa.types.Toplevel;

import com.google.protobuf.CodedInputStream;
import com.googlecode.protobuf.format.JsonFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.util.ToolRunner;

/**
 * @Question: Name a project that it violates preference to apply Relu activation function, and the specific place it violates the preference.
 */
public class Query1 extends BoaRunner {
	static {
		// Adds -s/--splitsize to the shared option set from getOptions; this runs at class load,
		// so parseArgs already knows the option when run is called.
		final Options options = getOptions();

		OptionBuilder.withLongOpt("splitsize");
		OptionBuilder.withDescription("split size in BYTES");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("BYTES");

		options.addOption(OptionBuilder.create("s"));
	}

	/**
	 * Starts from the base job, then plugs in this query's mapper, combiner and reducer and
	 * compresses map output with DefaultCodec.
	 */
	public Job job(final Path[] inputPaths, final Path outputPath) throws IOException {
	
		final Job job = super.job(inputPaths, outputPath);
	
		job.setJobName("Query1: " + outputPath);
		// The mapper class locates the jar to ship, which also holds the nested combiner and
		// reducer classes.
		job.setJarByClass(Query1BoaMapper.class);
	
		job.setMapperClass(Query1BoaMapper.class);
		job.setCombinerClass(Query1BoaCombiner.class);
		job.getConfiguration().setClass("mapred.map.output.compression.codec", DefaultCodec.class, CompressionCodec.class);
		job.setReducerClass(Query1BoaReducer.class);
	
		return job;
	}

    public static void main(final String[] args) throws Exception {
		final int result = ToolRunner.run(new Query1(), args);
	
		// A job submitted without -block runs on in this JVM's threads in local mode, so the
		// process ends by itself on success and exits here only with a failure.
		if (result != 0)
			System.exit(result);
	}

	public int run(final String[] args) throws Exception {
		final CommandLine line = parseArgs(args, getUsage());
		final String[] files = line.getArgs();
	
		// With fewer or more than two paths, help is printed and the run ends.
		if (files.length != 2) {
			System.err
					.println("Not enough arguments. Must give input directory and output directory.");
			printHelp(getUsage());
			return 1;
		}

		// Zero means no job id was given; only a positive id is written to the configuration and
		// handed to BoaOutputCommitter.
		int jobid = 0;
	
		if(line.hasOption("job"))
			jobid = Integer.parseInt(line.getOptionValue("job"));
	
		// The job always reads projects.seq under the first directory, while boa.input.dir keeps
		// the directory itself for code that resolves other files from it.
		final Job job = job(new Path[] {new Path(files[0] + "/projects.seq")}, new Path(files[1]));
	
	  	final Configuration conf = job.getConfiguration();
		conf.set("boa.input.dir", files[0]);
	
		if (line.hasOption("ast"))
			conf.set("boa.ast.dir", line.getOptionValue("ast"));
	
		if (line.hasOption("comments"))
			conf.set("boa.comments.dir", line.getOptionValue("comments"));

		// The default split is 10 * 1024 * 1024 = 10485760 bytes; a value past Integer.MAX_VALUE
		// makes parseInt throw before the job is built.
		if (line.hasOption("splitsize"))
			conf.setInt("mapred.max.split.size", Integer.parseInt(line.getOptionValue("splitsize")));
		else
			conf.setInt("mapred.max.split.size", 10 * 1024 * 1024);

		// Profiling covers only the first map task and no reduce task; Hadoop fills %s with the
		// profile output file.
		if (line.hasOption("profile")) {
			conf.setBoolean("mapred.task.profile", true);
			conf.set("mapred.task.profile.maps", "1");
			conf.set("mapred.task.profile.reduces", "0");
			conf.set("mapred.task.profile.params", "-agentlib:hprof=cpu=times,heap=sites,force=n,verbose=n,file=%s");
		}

		job.setInputFormatClass(SequenceFileInputFormat.class);
	
		// The reduce count is fixed at five whatever the input size.
		job.setNumReduceTasks(5);
	
		if (jobid > 0)
			conf.setInt("boa.hadoop.jobid", jobid);
	
		job.submit();
	
		// The job id only exists after submit, so this call must follow it.
		if (jobid > 0)
			BoaOutputCommitter.setJobID(job.getJobID().toString(), jobid);
	
		System.err.println("Job ID: " + job.getJobID().toString());
	
		// Every 500 ms each phase's progress is printed only when it changed; starting at -1 makes
		// the first reading always print, and an interrupted sleep is ignored.
		if (line.hasOption("block")) {
			double psetup = -1;
			double pmap = -1;
			double preduce = -1;
	
			while (!job.isComplete()) {
				final double setup = job.setupProgress();
				final double map = job.mapProgress();
				final double reduce = job.reduceProgress();
	
				if (setup != psetup) {
					psetup = setup;
					System.err.println("SETUP : " + (setup * 100) + "%");
				}
	
				if (map != pmap) {
					pmap = map;
					System.err.println("MAP   : " + (map * 100) + "%");
				}
	
				if (reduce != preduce) {
					preduce = reduce;
					System.err.println("REDUCE: " + (reduce * 100) + "%");
				}

				try {
					Thread.sleep(500);
				} catch (final Exception e) {
				}
			}
			
			System.err.println("JOB FINISHED: " + (job.isSuccessful() ? "Success" : "Failed"));
			
			return (job.isSuccessful() ? 0 : 1);
		}
	
		return 0;
	
	}
	
	public String getUsage() {
		return "<inputDir> <outputDir>";
	}
	
	/**
	 * These fields are reset at the start of every map call so nothing from one project leaks into
	 * the next; the anonymous visitors read and write them directly.
	 */
	static class Query1BoaMapper extends BoaMapper {
		long localTotalFile = 0L;
		long localTotalProject = 0L;
		long localTotalViolation = 0L;
		
		Toplevel.Project currentProject = null;
		String filename = null;
		String methodName = null;
		String logLine = null;
		
		long counter = 0L;
		String[] apis = null;
		String[] libraries = null;
		String[] commitFilter = null;
		SnapshotFunction getSnapshotCustom = null;
		boolean taintRhs = false;
		BoaAbstractVisitor rhsVisitor = null;
		boolean isDeep = false;
		boolean isViolated = false;
		Code.CodeRepository currentRepository = null;
		private interface SnapshotFunction {
			Diff.ChangedFile[] invoke(Code.CodeRepository repository, long time) throws Exception;
		}
		
		
		static {
			// Mapper, combiner and reducer register the same five output names; when an output key
			// is added, all three lists must change together.
			BoaPartitioner.setVariableNames(new String[] { "nodePrint","out", "totalFile", "totalProject", "totalViolation",  });
		}
	
		protected void map(final Text key, final BytesWritable value, final Context context) throws IOException {
			try {
				// Seeding with a constant plus the key hash gives each project the same random
				// sequence on every run, whatever task handles it.
				BoaMathIntrinsics.random = new Random(1068276688 + key.hashCode());
				// Only the first getLength bytes are parsed, since the BytesWritable buffer can be
				// longer than its content.
				final Toplevel.Project project = Toplevel.Project.parseFrom(CodedInputStream.newInstance(value.getBytes(), 0, value.getLength()));
				this.localTotalFile = 0L;
				this.localTotalProject = 0L;
				this.localTotalViolation = 0L;	
				this.currentProject = project;
				this.filename = null;
				this.methodName = null;
				this.logLine = null;
				this.counter = 0L;
				// Matching is exact on the lowercased call name, so a call named "Conv2D" hits
				// "conv2d" but one named "Conv2DTranspose" does not.
				this.apis = new String[] { "dense", "activation", "conv1d", "conv2d", "conv3d", "simplernn", "gru", "lstm" };
				this.libraries = new String[] { "keras" };
				this.commitFilter = new String[] { "fix", "work", "correct", "fail", "bug", "performance", "error", "exception" };

				this.getSnapshotCustom = new SnapshotFunction() {
					HashMap<String, Diff.ChangedFile> snapshot;
					
					public Diff.ChangedFile[] invoke(final Code.CodeRepository repository, final long time) throws Exception {
						this.snapshot = new HashMap<String, Diff.ChangedFile>();
					
						new BoaAbstractVisitor() {
					
							protected boolean preVisit(final Code.Revision r) throws Exception {
								return r.getCommitDate() < time;
							}
					
							protected boolean preVisit(final Diff.ChangedFile c) throws Exception {
								if (Shared.ChangeKind.DELETED.equals(c.getChange()))
									snapshot.remove(c.getName());
								else
									snapshot.put(c.getName(), c);
					
								return false;
							}
					
						}.visit(repository);
					
						return BoaIntrinsics.basic_array(this.snapshot.values()
								.toArray(new Diff.ChangedFile[0]));
					}
				};

				this.taintRhs = false;
				// Children are visited by hand first, then a literal is lowercased and checked, so
				// "ReLU" and "relu" are treated alike; returning false keeps the visitor from
				// walking the children a second time. The caller clears taintRhs before each
				// argument and reads it afterwards.
				this.rhsVisitor = new BoaAbstractVisitor() {
					String literal;
					//Used to store the right-hand expression of an assignment statement or arguments of a method call.
					
					protected boolean preVisit(final Ast.Expression node) throws Exception {
						long i;
				
						for(i = 0L; i < node.getExpressionsList().size(); i += 1L) {
							if(node.getExpressionsList().get((int) i) == null)
								continue;
							else
								this.visit(node.getExpressionsList().get((int) i));
						}
						
						if(Ast.Expression.ExpressionKind.LITERAL.equals(node.getKind())) {
							literal = BoaStringIntrinsics.lowerCase(node.getLiteral());
						
							//If preference violation
							if(BoaStringIntrinsics.match("relu", literal))
								taintRhs = true;
							
						}
				
						return false;
					}
				};
				
				this.isDeep = false;
				this.isViolated = false;
				this.currentRepository = null;
		
				new BoaAbstractVisitor() {
					
					boolean isML;
					String importName, pattern;
					
					protected boolean preVisit(final Diff.ChangedFile node) throws Exception {
						// Kept so later output can name the file the flagged call lives in.
						filename = node.getName();
						return true;
					}
					
					protected boolean preVisit(final Ast.Namespace node) throws Exception {
						// Every namespace is printed as JSON before the import check, so files
						// that never reach the layer-call check are emitted too.
						context.write(new EmitKey("nodePrint"), new EmitValue(JsonFormat.printToString(node))); 
						isDeep = false;
						for(long i = 0L; i < node.getImportsList().size(); i += 1L) {
							if(node.getImportsList().get((int) i) == null)
								continue;
							else {
								importName = node.getImportsList().get((int) i);
								//check imported library
								for(long k = 0L; k < libraries.length; k += 1L) {
								   
								    if(BoaStringIntrinsics.indexOf(libraries[(int) k], importName) != -1) {
								        isDeep = true;
								        break;
								    }
								}
							}
						}
					
						// isDeep is reset for each namespace, so only a file that imports the
						// library is descended into.
						if(isDeep == false)
							return false;
							
						return true;
				
					}
				
					protected boolean preVisit(final Ast.Declaration node) throws Exception {
						return true;
					}
					
					protected boolean preVisit(final Ast.Method node) throws Exception {
						// Holds the most recently entered method and is not restored when a method
						// ends, so output uses whichever method was entered last.
						methodName = node.getName();
						return true;
					}
				
					protected boolean preVisit(final Ast.Expression node) throws Exception {
						isML = false;
						pattern = "";

						// Only method calls are examined; any other expression returns false, so
						// the traversal stops there.
						if(!Ast.Expression.ExpressionKind.METHODCALL.equals(node.getKind()))
							return false;
						
						//check if it contains Keras API call
						
						boolean isApi = false;
						for(long j = 0L; j < apis.length; j += 1L) {
						
							if(BoaStringIntrinsics.lowerCase(node.getMethod()).equals(apis[(int) j])) {
								isApi = true;
								break;
							}
						}
						if(!isApi)
							return false;
							
						//pass composite right-hand expression to taint rhs visitor.
						
						for(long j = 0L; j < node.getMethodArgsList().size(); j += 1L) {
							if(node.getMethodArgsList().get((int) j) == null) 
								continue;
							else { 
								// Clearing the flag per argument means a match in one argument
								// does not mark the next; each tainted argument writes one entry
								// keyed by a bracketed location built from the project and file
								// name, with the method name as value.
								taintRhs = false;
								rhsVisitor.visit(node.getMethodArgsList().get((int) j));
								if(taintRhs != false) { 
									isViolated = true;
								    context.write(new EmitKey("[" + "https://github.com/" + currentProject.getName() + "/blob/master/" + filename + "]", "out"), new EmitValue(methodName));
								}
							}
						}
							
						return true;
					}
					
					// One violation is counted per method, however many calls in it matched: a
					// method with two flagged calls adds 1 to localTotalViolation and writes one
					// more entry, which the set aggregator merges with the earlier identical ones.
					protected void postVisit(final Ast.Method node) throws Exception {
						if(isViolated) {
							isViolated = false;
							context.write(new EmitKey("[" + "https://github.com/" + currentProject.getName() + "/blob/master/" + filename + "]", "out"), new EmitValue(methodName));
							localTotalViolation += 1L;
						}
					}
				}.visit(this.currentProject);
				
				// Totals are written only when non-zero, so projects without hits add no count
				// records.
				if(this.localTotalViolation != 0L)
					context.write(new EmitKey("totalViolation"), new EmitValue(this.localTotalViolation));
				
				if(this.localTotalProject != 0L)
					context.write(new EmitKey("totalProject"), new EmitValue(this.localTotalProject));
				
				if(this.localTotalFile != 0L)
					context.write(new EmitKey("totalFile"), new EmitValue(this.localTotalFile));
			} catch (final Throwable e) {
				LOG.error(e.getClass().getName() + " caught", e);
				
				// The exception is rethrown as an IOException that carries the project key, and
				// that is kept where BoaOutputCommitter can read it.
				final IOException failure = new IOException("map failure for key '" + key.toString() + "'", e);
				// The failure is stored in a static field of BoaOutputCommitter before being
				// thrown.
				BoaOutputCommitter.lastSeenEx = failure;
				
				throw failure;
			}
		}
	
		protected void setup(final Context context) throws IOException, InterruptedException {
			// AST support is set up before the base setup and torn down before the base cleanup.
			BoaAstIntrinsics.setup(context);
			super.setup(context);
		}
		
		protected void cleanup(final Context context) throws IOException, InterruptedException {
			BoaAstIntrinsics.cleanup(context);
			super.cleanup(context);
		}
		
	}

	/**
	 * Sums the counts and unions the location entries on the map side, so fewer records reach the
	 * reducer.
	 */
	static class Query1BoaCombiner extends BoaCombiner {
		static {
			BoaPartitioner.setVariableNames(new String[] { "nodePrint","out", "totalFile", "totalProject", "totalViolation", });
		}

		public Query1BoaCombiner() {
			this.aggregators.put("totalProject", new IntSumAggregator());
	
			this.aggregators.put("totalFile", new IntSumAggregator());
			this.aggregators.put("totalViolation", new IntSumAggregator());
			this.aggregators.put("out", new SetAggregator());
		}
	}
	
	/**
	 * Final aggregation: counts are summed, repeated location/method pairs collapse in the set,
	 * and every namespace JSON is kept by the collection aggregator.
	 */
	static class Query1BoaReducer extends BoaReducer {
		static {
			BoaPartitioner.setVariableNames(new String[] { "nodePrint","out", "totalFile", "totalProject", "totalViolation", });
		}

		public Query1BoaReducer() {
			this.aggregators.put("totalProject", new IntSumAggregator());
	
			this.aggregators.put("totalFile", new IntSumAggregator());
			this.aggregators.put("nodePrint", new CollectionAggregator());
			this.aggregators.put("totalViolation", new IntSumAggregator());
			this.aggregators.put("out", new SetAggregator());
		}
	}

	/**
	 * Each accessor builds a new instance on every call.
	 */
	public Mapper getMapper() {
		return new Query1BoaMapper();
	}

	public BoaCombiner getCombiner() {
		return new Query1BoaCombiner();
	}

	public BoaReducer getReducer() {
		return new Query1BoaReducer();
	}
}
