/*
 * Declares one method that writes, through a Gson JsonWriter, the member name belonging to a given
 * integer field id.
 */
package app.scan;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes the member name that a numeric field id stands for, so generated writers name their
 * fields by id; the counterpart of IdReader.
 */
public interface IndexedWriter {
    void writeField(JsonWriter writer, int fieldId) throws IOException;
}
