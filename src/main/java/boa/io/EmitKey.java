package boa.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

/**
 * The key of an emitted value: the output variable's name and, for an indexed variable, the index,
 * which is written after the name as it is (the caller adds any brackets).
 */
public class EmitKey implements WritableComparable<EmitKey> {
	private String index;
	private String name;

	/**
	 * Hadoop needs this to create keys before readFields fills them.
	 */
	public EmitKey() {
	}

	public EmitKey(final String name) {
		// An empty index, so toString gives just the name.
		this("", name);
	}

	public EmitKey(final String index, final String name) {
		this.index = index;
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void write(final DataOutput out) throws IOException {
		// Name then index; readFields must read in the same order.
		Text.writeString(out, this.name);
		Text.writeString(out, this.index);
	}

	public void readFields(final DataInput in) throws IOException {
		this.name = Text.readString(in);
		this.index = Text.readString(in);
	}

	public int compareTo(final EmitKey that) {
		// Name first keeps all keys of a variable adjacent, then the index orders them.
		final int c = this.name.compareTo(that.name);
		return c != 0 ? c : this.index.compareTo(that.index);
	}

	public String toString() {
		// No separator: name "out" and index "[x]" print as "out[x]".
		return this.name + this.index;
	}
}
