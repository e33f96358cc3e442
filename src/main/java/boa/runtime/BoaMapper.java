package boa.runtime;

import boa.io.EmitKey;
import boa.io.EmitValue;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a project id and its serialized Project to the values it emits.
 */
public abstract class BoaMapper extends Mapper<Text, BytesWritable, EmitKey, EmitValue> {
	/**
	 * One logger shared by all mapper subclasses, named after BoaMapper.
	 */
	protected static final Logger LOG = LoggerFactory.getLogger(BoaMapper.class);
}
