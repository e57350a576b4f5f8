/*
 * Pluggable contract for writing one message to a data stream and reading it back in the same
 * format.
 */
package jeus.lpq.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface LPQSerializer<T> {

    void serialize(T object, DataOutput out) throws IOException;

    T deserialize(DataInput in) throws IOException;
}
