/*
 * Subclasses override the preVisit hooks to collect data or prune a subtree, and postVisit(Method)
 * to act once a body is done; the final visit methods fix the order of the walk. Each ChangedFile
 * is looked up in the AST store, so BoaAstIntrinsics.setup must have run before any project is
 * visited. Within a statement, nested statements come before its expressions; within an
 * expression, sub-expressions come before method arguments.
 */
package boa.runtime;

import boa.functions.BoaAstIntrinsics;
import boa.types.Ast;
import boa.types.Code;
import boa.types.Diff;
import boa.types.Toplevel;

/**
 * Walks a project down to its expressions. visit(node) calls preVisit(node); only when that returns
 * true are the node's children visited, in field order, and then, for a Method, postVisit(node)
 * called. A ChangedFile's child is its ASTRoot from the AST store.
 */
public abstract class BoaAbstractVisitor {
	public final void visit(final Toplevel.Project node) throws Exception {
		if (preVisit(node)) {
			for (final Code.CodeRepository child : node.getCodeRepositoriesList())
				visit(child);
		}
	}

	/**
	 * Every hook returns true unless overridden, so a bare visitor walks the whole tree.
	 */
	protected boolean preVisit(final Toplevel.Project node) throws Exception {
		return true;
	}

	public final void visit(final Code.CodeRepository node) throws Exception {
		if (preVisit(node)) {
			for (final Code.Revision child : node.getRevisionsList())
				visit(child);
		}
	}

	protected boolean preVisit(final Code.CodeRepository node) throws Exception {
		return true;
	}

	public final void visit(final Code.Revision node) throws Exception {
		if (preVisit(node)) {
			for (final Diff.ChangedFile child : node.getFilesList())
				visit(child);
		}
	}

	protected boolean preVisit(final Code.Revision node) throws Exception {
		return true;
	}

	public final void visit(final Diff.ChangedFile node) throws Exception {
		if (preVisit(node)) {
			// Each visit reads and parses the root again from the store; a key the store lacks
			// gives an empty root, whose walk visits nothing below it.
			visit(BoaAstIntrinsics.getast(node));
		}
	}

	protected boolean preVisit(final Diff.ChangedFile node) throws Exception {
		return true;
	}

	public final void visit(final Ast.ASTRoot node) throws Exception {
		if (preVisit(node)) {
			for (final Ast.Namespace child : node.getNamespacesList())
				visit(child);
		}
	}

	protected boolean preVisit(final Ast.ASTRoot node) throws Exception {
		return true;
	}

	public final void visit(final Ast.Namespace node) throws Exception {
		if (preVisit(node)) {
			for (final Ast.Declaration child : node.getDeclarationsList())
				visit(child);
		}
	}

	protected boolean preVisit(final Ast.Namespace node) throws Exception {
		return true;
	}

	public final void visit(final Ast.Declaration node) throws Exception {
		if (preVisit(node)) {
			// A declaration's methods are the only children walked here.
			for (final Ast.Method child : node.getMethodsList())
				visit(child);
		}
	}

	protected boolean preVisit(final Ast.Declaration node) throws Exception {
		return true;
	}

	public final void visit(final Ast.Method node) throws Exception {
		if (preVisit(node)) {
			for (final Ast.Statement child : node.getStatementsList())
				visit(child);
			// Runs after every statement and expression of the body, and not at all when preVisit
			// returned false.
			postVisit(node);
		}
	}

	protected boolean preVisit(final Ast.Method node) throws Exception {
		return true;
	}

	protected void postVisit(final Ast.Method node) throws Exception {
	}

	public final void visit(final Ast.Statement node) throws Exception {
		if (preVisit(node)) {
			for (final Ast.Statement child : node.getStatementsList())
				visit(child);
			for (final Ast.Expression child : node.getExpressionsList())
				visit(child);
		}
	}

	protected boolean preVisit(final Ast.Statement node) throws Exception {
		return true;
	}

	public final void visit(final Ast.Expression node) throws Exception {
		if (preVisit(node)) {
			for (final Ast.Expression child : node.getExpressionsList())
				visit(child);
			// A keyword argument, built as an expression with sub-expressions, is reached here and
			// then walked through its own expressions loop.
			for (final Ast.Expression child : node.getMethodArgsList())
				visit(child);
		}
	}

	protected boolean preVisit(final Ast.Expression node) throws Exception {
		return true;
	}
}
