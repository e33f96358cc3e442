/*
 * Carries each emitted value through the shuffle as one string, which the aggregators read back
 * through toString.
 */
package boa.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

/**
 * One emitted value, kept as its text.
 */
public class EmitValue implements Writable {
	private String value;

	/**
	 * Hadoop builds values with this constructor and then fills them by readFields.
	 */
	public EmitValue() {
	}

	public EmitValue(final String value) {
		this.value = value;
	}

	public EmitValue(final long value) {
		this(Long.toString(value));
	}

	public void write(final DataOutput out) throws IOException {
		Text.writeString(out, this.value);
	}

	public void readFields(final DataInput in) throws IOException {
		this.value = Text.readString(in);
	}

	public String toString() {
		return this.value;
	}
}
