/*
 * Adapts learn-more entries to Gson by handing each entry's reading and writing to the entry's own
 * readFrom and writeTo, with JSON null mapped to and from a null entry.
 */
package app.scan;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class LearnMoreEntryAdapter extends TypeAdapter<Object> implements BuiltInTypeAdapter {
    private Gson gson;
    /**
     * Passed to readFrom to number field names while reading.
     */
    private IdReader fieldSelector;
    /**
     * Passed to writeTo to write field names by index.
     */
    private IndexedWriter excluder;

    public LearnMoreEntryAdapter(Gson gson, IdReader idReader, IndexedWriter nameWriter) {
        this.gson = gson;
        this.fieldSelector = idReader;
        this.excluder = nameWriter;
    }

    @Override
    public final void write(JsonWriter jsonWriter, Object obj) throws IOException {
        // obj must be null or an entry; any other type fails the cast below.
        if (obj == null) {
            jsonWriter.nullValue();
            return;
        }
        ((LearnMoreConfig.LearnMoreSet.LearnMoreEntry) obj).writeTo(jsonWriter, this.excluder);
    }

    @Override
    public final Object read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            // skipValue consumes the null token so the reader moves on to the next value.
            jsonReader.skipValue();
            return null;
        }
        LearnMoreConfig.LearnMoreSet.LearnMoreEntry learnMoreEntry = new LearnMoreConfig.LearnMoreSet.LearnMoreEntry();
        learnMoreEntry.readFrom(jsonReader, this.fieldSelector);
        return learnMoreEntry;
    }
}
