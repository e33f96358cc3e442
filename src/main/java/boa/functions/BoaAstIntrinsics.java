package boa.functions;

import boa.types.Ast;
import boa.types.Diff;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Reads the parsed files from the AST store: a MapFile of ChangedFile keys to serialized ASTRoots,
 * in "boa.ast.dir", else in the "ast" directory under "boa.input.dir".
 */
public class BoaAstIntrinsics {
	/**
	 * Shared by every call in the JVM; setup must run before getast and cleanup after.
	 */
	private static MapFile.Reader map;

	public static void setup(final TaskAttemptContext context) throws IOException {
		final Configuration conf = context.getConfiguration();
		// boa.ast.dir wins; otherwise "/ast" is appended to boa.input.dir, e.g. "in" gives
		// "in/ast".
		map = new MapFile.Reader(new Path(conf.get("boa.ast.dir", conf.get("boa.input.dir") + "/ast")), conf);
	}

	public static void cleanup(final TaskAttemptContext context) throws IOException {
		map.close();
	}

	/** The file's ASTRoot, or an empty one when the store holds none for its key. */
	public static Ast.ASTRoot getast(final Diff.ChangedFile f) throws IOException {
		final BytesWritable value = new BytesWritable();
		// MapFile.get returns null when the key is absent.
		if (map.get(new Text(f.getKey()), value) == null)
			return Ast.ASTRoot.getDefaultInstance();
		// The buffer can be longer than the data, so only the first getLength bytes are parsed.
		return Ast.ASTRoot.parseFrom(CodedInputStream.newInstance(value.getBytes(), 0, value.getLength()));
	}
}
