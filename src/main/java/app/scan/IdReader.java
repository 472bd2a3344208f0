/*
 * Declares one method that reads the next JSON member name from a Gson JsonReader and turns it
 * into an integer id.
 */
package app.scan;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Reads the next member name of a JSON object and gives the numeric field id it stands for, so
 * generated readers can switch on ids instead of names. An unknown name gives an id that no
 * reader handles, and its value is then skipped.
 */
public interface IdReader {
    int readId(JsonReader reader) throws IOException;
}
