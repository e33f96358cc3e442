/*
 * Tests build input in memory with project and the static builders, then write stores it where a
 * run reads it: a SequenceFile of project name to serialized Project, and a MapFile of file key to
 * ASTRoot. Each file's key is "project/name", carried by its ChangedFile and used to index the
 * store, so the visitor's lookup finds the right root.
 */
package boa;

import boa.types.Ast;
import boa.types.Code;
import boa.types.Diff;
import boa.types.Shared;
import boa.types.Toplevel;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;

/**
 * A small dataset: the records of projects.seq, and the AST store's entries.
 */
final class Dataset {
	/**
	 * Raw bytes rather than Projects, so a test can put an unparsable record in directly.
	 */
	final Map<String, byte[]> records = new TreeMap<String, byte[]>();
	final Map<String, Ast.ASTRoot> asts = new TreeMap<String, Ast.ASTRoot>();

	/** Adds a project whose one revision adds the files. */
	Dataset project(final String name, final Ast.Namespace... files) {
		final Code.Revision.Builder revision = Code.Revision.newBuilder();
		for (final Ast.Namespace file : files) {
			final String key = name + "/" + file.getName();
			// The ChangedFile carries the same key that asts is filled under, so getast finds this
			// root; adding the same project and file name again replaces the earlier root.
			revision.addFiles(Diff.ChangedFile.newBuilder().setName(file.getName()).setChange(Shared.ChangeKind.ADDED).setKey(key));
			this.asts.put(key, Ast.ASTRoot.newBuilder().addNamespaces(file).build());
		}
		this.records.put(name, Toplevel.Project.newBuilder().setName(name)
				.addCodeRepositories(Code.CodeRepository.newBuilder().addRevisions(revision)).build().toByteArray());
		return this;
	}

	void write(final String inputDir, final String astDir) throws IOException {
		final Configuration conf = new Configuration();
		try (final SequenceFile.Writer writer = SequenceFile.createWriter(conf, SequenceFile.Writer.file(new Path(inputDir, "projects.seq")),
				SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(BytesWritable.class))) {
			for (final Map.Entry<String, byte[]> e : this.records.entrySet())
				writer.append(new Text(e.getKey()), new BytesWritable(e.getValue()));
		}
		// MapFile.Writer needs ascending keys, and iterating the TreeMap gives them, e.g. "a/x.py"
		// before "b/y.py".
		try (final MapFile.Writer writer = new MapFile.Writer(conf, new Path(astDir),
				MapFile.Writer.keyClass(Text.class), MapFile.Writer.valueClass(BytesWritable.class))) {
			for (final Map.Entry<String, Ast.ASTRoot> e : this.asts.entrySet())
				writer.append(new Text(e.getKey()), new BytesWritable(e.getValue().toByteArray()));
		}
	}

	/** A file with the import and one class of the methods. */
	static Ast.Namespace file(final String name, final String imports, final Ast.Method... methods) {
		// The namespace name is the file name, which project reuses for the ChangedFile and its
		// key.
		return Ast.Namespace.newBuilder().setName(name).addImports(imports)
				.addDeclarations(Ast.Declaration.newBuilder().addAllMethods(Arrays.asList(methods))).build();
	}

	static Ast.Method method(final String name, final Ast.Expression... calls) {
		// All calls sit in one statement's expressions, where the visitor reaches them.
		return Ast.Method.newBuilder().setName(name).addStatements(Ast.Statement.newBuilder().addAllExpressions(Arrays.asList(calls))).build();
	}

	static Ast.Expression call(final String method, final Ast.Expression... args) {
		return Ast.Expression.newBuilder().setKind(Ast.Expression.ExpressionKind.METHODCALL).setMethod(method).addAllMethodArgs(Arrays.asList(args)).build();
	}

	static Ast.Expression literal(final String value) {
		return Ast.Expression.newBuilder().setKind(Ast.Expression.ExpressionKind.LITERAL).setLiteral(value).build();
	}

	/** A keyword argument name=value: the name and the literal are its sub-expressions. */
	static Ast.Expression keyword(final String name, final String value) {
		// The name part has a literal but no kind set, unlike the value, which literal marks
		// LITERAL.
		return Ast.Expression.newBuilder().addExpressions(Ast.Expression.newBuilder().setLiteral(name)).addExpressions(literal(value)).build();
	}
}
