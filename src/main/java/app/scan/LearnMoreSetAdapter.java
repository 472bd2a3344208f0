/*
 * Adapts learn-more sets to Gson the same way as the entry adapter, but also passes gson on so the
 * nested maps can resolve their own adapters.
 */
package app.scan;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class LearnMoreSetAdapter extends TypeAdapter<Object> implements BuiltInTypeAdapter {
    /**
     * Handed to readFrom and writeTo, which fetch the map adapters from it.
     */
    private Gson gson;
    private IdReader fieldSelector;
    private IndexedWriter excluder;

    public LearnMoreSetAdapter(Gson gson, IdReader idReader, IndexedWriter nameWriter) {
        this.gson = gson;
        this.fieldSelector = idReader;
        this.excluder = nameWriter;
    }

    @Override
    public final void write(JsonWriter jsonWriter, Object obj) throws IOException {
        // Accepts null or a LearnMoreSet; other types fail the cast.
        if (obj == null) {
            jsonWriter.nullValue();
            return;
        }
        ((LearnMoreConfig.LearnMoreSet) obj).writeTo(this.gson, jsonWriter, this.excluder);
    }

    @Override
    public final Object read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.skipValue();
            return null;
        }
        LearnMoreConfig.LearnMoreSet learnMoreSet = new LearnMoreConfig.LearnMoreSet();
        // The new set starts with all four maps null, so maps missing from the JSON stay null.
        learnMoreSet.readFrom(this.gson, jsonReader, this.fieldSelector);
        return learnMoreSet;
    }
}
