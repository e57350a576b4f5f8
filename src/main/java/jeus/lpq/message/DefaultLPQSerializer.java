/*
 * Writes each object as a four-byte length followed by the bytes from jeus.util.Serializer, and
 * reads records back in the same layout.
 */
package jeus.lpq.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.util.Serializer;

public class DefaultLPQSerializer<T> implements LPQSerializer<T> {
    
    private Serializer serializer = new Serializer();
    
    @Override
    public void serialize(T object, DataOutput out) throws IOException {
        byte[] content = serializer.serialize(object);
        out.writeInt(content.length);
        out.write(content);
    }
    
    @Override
    public T deserialize(DataInput in) throws IOException {
        // The length prefix tells readFully exactly how many bytes belong to this record, so
        // records can follow one another in one stream.
        int length = in.readInt();
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return (T) serializer.deserialize(bytes);
    }
}
