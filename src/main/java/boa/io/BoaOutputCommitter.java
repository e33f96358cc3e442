package boa.io;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.util.StringUtils;

/**
 * Commits the job's output files and, for a job run with -job N, records its Hadoop job ID and
 * outcome in row N of the jobs table (src/main/resources/jobs.sql).
 */
public class BoaOutputCommitter extends FileOutputCommitter {
	/** The jobs table's database: a JDBC URL with user and password, from BOA_JOBS_DB. */
	public static final String DATABASE = System.getenv().getOrDefault("BOA_JOBS_DB", "jdbc:mariadb://localhost/boa?user=boa&password=boa");

	/** The last exception a map task failed with. */
	public static Throwable lastSeenEx = null;

	public BoaOutputCommitter(final Path outputPath, final TaskAttemptContext context) throws IOException {
		super(outputPath, context);
	}

	public static void setJobID(final String id, final int jobid) throws IOException {
		// Upsert, so the row is made or updated; a repeat changes only hadoop_id.
		record(jobid, "INSERT INTO jobs (id, hadoop_id) VALUES (?, ?) ON DUPLICATE KEY UPDATE hadoop_id = VALUES(hadoop_id)", id);
	}

	public void commitJob(final JobContext context) throws IOException {
		// Files are committed first; if that throws, no success is recorded.
		super.commitJob(context);
		// Without -job the ID is 0 and nothing is recorded.
		record(context.getConfiguration().getInt("boa.hadoop.jobid", 0),
				"INSERT INTO jobs (id, status) VALUES (?, ?) ON DUPLICATE KEY UPDATE status = VALUES(status)", "succeeded");
	}

	public void abortJob(final JobContext context, final JobStatus.State state) throws IOException {
		// The parent's abort runs before the failure is stored.
		super.abortJob(context, state);
		record(context.getConfiguration().getInt("boa.hadoop.jobid", 0),
				"INSERT INTO jobs (id, status, error) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE status = VALUES(status), error = VALUES(error)",
				"failed", lastSeenEx == null ? null : StringUtils.stringifyException(lastSeenEx));
	}

	/** Runs the statement on row jobid, the values being its parameters after the row's id; nothing when jobid is 0. */
	private static void record(final int jobid, final String sql, final String... values) throws IOException {
		// Jobs run without -job use 0, so no row is ever touched for them.
		if (jobid == 0)
			return;
		try (final Connection connection = DriverManager.getConnection(DATABASE);
				final PreparedStatement statement = connection.prepareStatement(sql)) {
			// Parameter 1 is always the row id; values start at 2, e.g. "failed" goes to 2 and the
			// error text to 3.
			statement.setInt(1, jobid);
			for (int i = 0; i < values.length; i++)
				statement.setString(i + 2, values[i]);
			statement.executeUpdate();
		} catch (final SQLException e) {
			// Wrapped because the Hadoop signatures allow only IOException.
			throw new IOException(e);
		}
	}
}
