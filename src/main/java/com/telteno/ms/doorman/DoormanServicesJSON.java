/*
 * Models the parsed services response as nested classes: allowed_apis leads through a dis2 section
 * to Analytics (ttl, service URL, header and parameter maps), license holds expiry and state
 * strings plus a service branch down to a LicenseStatus, and denies_apis is a plain string list.
 * Every class pairs a write method that streams its fields to a JsonWriter with a read method that
 * fills its fields from a JsonReader. Field keys pass through IndexedWriter and IdReader as
 * integer ids rather than names. Nested values go to adapters taken from the Gson passed in,
 * except in LicenseStatus, whose two strings are written and read directly.
 */
package com.telteno.ms.doorman;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import app.scan.AdapterResolver;
import app.scan.IdReader;
import app.scan.IndexedWriter;

public class DoormanServicesJSON {


    /**
     * Each of these three fields stays null when its key is missing from the input, because read
     * assigns a field only when a matching id comes up.
     */
    public AllowedApis allowed_apis;
    public ArrayList<String> denies_apis;
    public License license;


    /**
     * Emits one JSON object with the entries in the order allowed_apis, denies_apis, license; for
     * each entry indexedWriter writes the key first, since JsonWriter rejects a value inside an
     * object that has no name before it.
     */
    public final void write(Gson registry, JsonWriter out, IndexedWriter indexedWriter) throws IOException {
        out.beginObject();
        if ((Object) this != allowed_apis) {
            indexedWriter.writeField(out, 4);
            AdapterResolver.resolveAdapter(registry, AllowedApis.class, allowed_apis).write(out, allowed_apis);
        }
        if ((Object) this != denies_apis) {
            indexedWriter.writeField(out, 49);
            // An anonymous TypeToken subclass keeps the generic type ArrayList<String>, which a
            // class literal cannot express, so the resolved adapter is chosen for a list of
            // strings.
            TypeToken<ArrayList<String>> stringListToken = new TypeToken<ArrayList<String>>() {};
            AdapterResolver.resolveTypeAdapter(registry, stringListToken, denies_apis).write(out, denies_apis);
        }
        if ((Object) this != license) {
            indexedWriter.writeField(out, 13);
            AdapterResolver.resolveAdapter(registry, License.class, license).write(out, license);
        }
        out.endObject();
    }

    /**
     * Reads one JSON object: idReader turns each key into an int, a peek detects a null value, and
     * the switch assigns the matching field; keys may come in any order, and a repeated key
     * overwrites the earlier value.
     */
    public final void read(Gson registry, JsonReader reader, IdReader idReader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            int readId = idReader.readId(reader);
            // peek does not consume the value, so each branch can still choose between reading it
            // and calling nextNull.
            boolean hasValue = reader.peek() != JsonToken.NULL;
            switch (readId) {
                case 15: {
                    if (hasValue) {
                        // The cast is unchecked. The element type comes from the type token, not
                        // from the ArrayList.
                        denies_apis = (ArrayList) registry.getAdapter(new TypeToken<ArrayList<String>>() {}).read(reader);
                        continue;
                    }
                    // An explicit null clears the field, and nextNull consumes the token so the
                    // next readId starts at a name.
                    denies_apis = null;
                    reader.nextNull();
                    continue;
                }
                case 30: {
                    if (hasValue) {
                        // The registry's adapter for License consumes the whole nested object,
                        // including its service branch.
                        license = (License) registry.getAdapter(TypeToken.get(License.class)).read(reader);
                        continue;
                    }
                    license = null;
                    reader.nextNull();
                    continue;
                }
                case 35: {
                    if (hasValue) {
                        allowed_apis = (AllowedApis) registry.getAdapter(TypeToken.get(AllowedApis.class)).read(reader);
                        continue;
                    }
                    allowed_apis = null;
                    reader.nextNull();
                    continue;
                }
            }
            // Ids with no case end up here; skipValue consumes the entire value, so an unknown key
            // holding {"a":[1,2]} is passed over as one unit and the reader stays aligned on the
            // next name.
            reader.skipValue();
        }
        reader.endObject();
    }

    /**
     * License section: expiry and state as strings plus a nested Service; its read uses a labeled
     * loop in which continue nextField moves on to the next key.
     */
    public class License {

        public String expires;
        public String state;
        public Service service;


        public final void write(Gson registry, JsonWriter out, IndexedWriter indexedWriter) throws IOException {
            out.beginObject();
            if ((Object) this != expires) {
                indexedWriter.writeField(out, 12);
                out.value(expires);
            }
            if ((Object) this != state) {
                indexedWriter.writeField(out, 45);
                out.value(state);
            }
            if ((Object) this != service) {
                indexedWriter.writeField(out, 23);
                AdapterResolver.resolveAdapter(registry, Service.class, service).write(out, service);
            }
            out.endObject();
        }

        /**
         * Each handled case ends with continue nextField, which leaves the inner while (true) and
         * goes back to read the next key.
         */
        public final void read(Gson registry, JsonReader reader, IdReader idReader) throws IOException {
            reader.beginObject();
            nextField:
            while (reader.hasNext()) {
                int readId = idReader.readId(reader);
                while (true) {
                    boolean hasValue = reader.peek() != JsonToken.NULL;
                    switch (readId) {
                        case 6: {
                            if (hasValue) {
                                // A boolean token is turned into text, so true becomes "true";
                                // other tokens go through nextString, which also returns numbers
                                // as text, e.g. 1700 gives "1700".
                                if (reader.peek() != JsonToken.BOOLEAN) {
                                    expires = reader.nextString();
                                    continue nextField;
                                }
                                expires = Boolean.toString(reader.nextBoolean());
                                continue nextField;
                            }
                            expires = null;
                            reader.nextNull();
                            continue nextField;
                        }
                        case 17: {
                            if (hasValue) {
                                if (reader.peek() != JsonToken.BOOLEAN) {
                                    state = reader.nextString();
                                    continue nextField;
                                }
                                state = Boolean.toString(reader.nextBoolean());
                                continue nextField;
                            }
                            state = null;
                            reader.nextNull();
                            continue nextField;
                        }
                        case 37: {
                            if (hasValue) {
                                service = (Service) registry.getAdapter(TypeToken.get(Service.class)).read(reader);
                                continue nextField;
                            }
                            service = null;
                            reader.nextNull();
                            continue nextField;
                        }
                        case 44:
                            continue;
                        default:
                            // An unhandled id skips its whole value so the reader stays on entry
                            // boundaries.
                            reader.skipValue();
                            continue nextField;
                    }
                }
            }
            reader.endObject();
        }

        /**
         * Service wraps a single dis2 entry, with the same read and write pattern as License.
         */
        public class Service {

            public Dis2 dis2;

            public final void write(Gson registry, JsonWriter out, IndexedWriter indexedWriter) throws IOException {
                out.beginObject();
                if ((Object) this != dis2) {
                    indexedWriter.writeField(out, 9);
                    AdapterResolver.resolveAdapter(registry, Dis2.class, dis2).write(out, dis2);
                }
                out.endObject();
            }

            public final void read(Gson registry, JsonReader reader, IdReader idReader) throws IOException {
                reader.beginObject();
                nextField:
                while (reader.hasNext()) {
                    int readId = idReader.readId(reader);
                    while (true) {
                        boolean hasValue = reader.peek() != JsonToken.NULL;
                        switch (readId) {
                            case 13: {
                                if (hasValue) {
                                    // Dis2 here resolves to the member class Service.Dis2, not
                                    // AllowedApis.Dis2; the two share a name but hold different
                                    // analytics types.
                                    dis2 = (Dis2) registry.getAdapter(TypeToken.get(Dis2.class)).read(reader);
                                    continue nextField;
                                }
                                dis2 = null;
                                reader.nextNull();
                                continue nextField;
                            }
                            case 22:
                                continue;
                            default:
                                reader.skipValue();
                                continue nextField;
                        }
                    }
                }
                reader.endObject();
            }

            /**
             * License-side Dis2: its analytics field is a LicenseStatus, whereas AllowedApis.Dis2
             * holds an Analytics.
             */
            public class Dis2 {

                public LicenseStatus analytics;

                public final void write(Gson registry, JsonWriter out, IndexedWriter indexedWriter) throws IOException {
                    out.beginObject();
                    if ((Object) this != analytics) {
                        indexedWriter.writeField(out, 30);
                        AdapterResolver.resolveAdapter(registry, LicenseStatus.class, analytics).write(out, analytics);
                    }
                    out.endObject();
                }

                public final void read(Gson registry, JsonReader reader, IdReader idReader) throws IOException {
                    reader.beginObject();
                    nextField:
                    while (reader.hasNext()) {
                        int readId = idReader.readId(reader);
                        while (true) {
                            boolean hasValue = reader.peek() != JsonToken.NULL;
                            switch (readId) {
                                case 19: {
                                    if (hasValue) {
                                        // LicenseStatus is a member of the enclosing Service, so
                                        // this name resolves to Service.LicenseStatus.
                                        analytics = (LicenseStatus) registry.getAdapter(TypeToken.get(LicenseStatus.class)).read(reader);
                                        continue nextField;
                                    }
                                    analytics = null;
                                    reader.nextNull();
                                    continue nextField;
                                }
                                case 45:
                                    continue;
                                default:
                                    reader.skipValue();
                                    continue nextField;
                            }
                        }
                    }
                    reader.endObject();
                }

            }

            /**
             * Holds expires and state for the licensed analytics entry; its write and read take no
             * Gson, because both fields are plain strings handled with out.value and nextString.
             */
            public class LicenseStatus {

                public String expires;
                public String state;

                public final void write(JsonWriter out, IndexedWriter indexedWriter) throws IOException {
                    out.beginObject();
                    if ((Object) this != expires) {
                        indexedWriter.writeField(out, 12);
                        // JsonWriter.value with a null string writes a JSON null, so a missing
                        // expiry still produces its key with the value null.
                        out.value(expires);
                    }
                    if ((Object) this != state) {
                        indexedWriter.writeField(out, 45);
                        out.value(state);
                    }
                    out.endObject();
                }

                public final void read(JsonReader reader, IdReader idReader) throws IOException {
                    reader.beginObject();
                    nextField:
                    while (reader.hasNext()) {
                        int readId = idReader.readId(reader);
                        while (true) {
                            boolean hasValue = reader.peek() != JsonToken.NULL;
                            switch (readId) {
                                case 6: {
                                    if (hasValue) {
                                        // Same coercion as in License.read: a boolean becomes
                                        // "true" or "false", and numbers and strings arrive as
                                        // text.
                                        if (reader.peek() != JsonToken.BOOLEAN) {
                                            expires = reader.nextString();
                                            continue nextField;
                                        }
                                        expires = Boolean.toString(reader.nextBoolean());
                                        continue nextField;
                                    }
                                    expires = null;
                                    reader.nextNull();
                                    continue nextField;
                                }
                                case 17: {
                                    if (hasValue) {
                                        if (reader.peek() != JsonToken.BOOLEAN) {
                                            state = reader.nextString();
                                            continue nextField;
                                        }
                                        state = Boolean.toString(reader.nextBoolean());
                                        continue nextField;
                                    }
                                    state = null;
                                    reader.nextNull();
                                    continue nextField;
                                }
                                case 45:
                                    continue;
                                default:
                                    reader.skipValue();
                                    continue nextField;
                            }
                        }
                    }
                    reader.endObject();
                }

            }

        }


    }

    /**
     * AllowedApis section: a single dis2 entry, read and written the same way as Service.
     */
    public class AllowedApis {

        public Dis2 dis2;


        public final void write(Gson registry, JsonWriter out, IndexedWriter indexedWriter) throws IOException {
            out.beginObject();
            if ((Object) this != dis2) {
                indexedWriter.writeField(out, 9);
                AdapterResolver.resolveAdapter(registry, Dis2.class, dis2).write(out, dis2);
            }
            out.endObject();
        }

        public final void read(Gson registry, JsonReader reader, IdReader idReader) throws IOException {
            reader.beginObject();
            nextField:
            while (reader.hasNext()) {
                int readId = idReader.readId(reader);
                while (true) {
                    boolean hasValue = reader.peek() != JsonToken.NULL;
                    switch (readId) {
                        case 13: {
                            if (hasValue) {
                                // Dis2 resolves to AllowedApis.Dis2 here, the class whose
                                // analytics field is an Analytics.
                                dis2 = (Dis2) registry.getAdapter(TypeToken.get(Dis2.class)).read(reader);
                                continue nextField;
                            }
                            dis2 = null;
                            reader.nextNull();
                            continue nextField;
                        }
                        case 44:
                            continue;
                        default:
                            reader.skipValue();
                            continue nextField;
                    }
                }
            }
            reader.endObject();
        }

        /**
         * Allowed-side Dis2 wraps the Analytics entry; like the other readers, its read skips ids
         * it does not handle.
         */
        public class Dis2 {

            public Analytics analytics;

            public final void write(Gson registry, JsonWriter out, IndexedWriter indexedWriter) throws IOException {
                out.beginObject();
                if ((Object) this != analytics) {
                    indexedWriter.writeField(out, 30);
                    AdapterResolver.resolveAdapter(registry, Analytics.class, analytics).write(out, analytics);
                }
                out.endObject();
            }

            public final void read(Gson registry, JsonReader reader, IdReader idReader) throws IOException {
                reader.beginObject();
                nextField:
                while (reader.hasNext()) {
                    int readId = idReader.readId(reader);
                    while (true) {
                        boolean hasValue = reader.peek() != JsonToken.NULL;
                        switch (readId) {
                            case 19: {
                                if (hasValue) {
                                    analytics = (Analytics) registry.getAdapter(TypeToken.get(Analytics.class)).read(reader);
                                    continue nextField;
                                }
                                analytics = null;
                                reader.nextNull();
                                continue nextField;
                            }
                            case 22:
                                continue;
                            default:
                                reader.skipValue();
                                continue nextField;
                        }
                    }
                }
                reader.endObject();
            }

            /**
             * Analytics settings for the allowed side: an int ttl that is 0 until read, a URL
             * string, and string-to-string maps of headers and params.
             */
            public class Analytics {

                public int ttl;
                public String serviceUrl;
                public HashMap<String, String> headers;
                public HashMap<String, String> params;

                public final void write(Gson registry, JsonWriter out, IndexedWriter indexedWriter) throws IOException {

                    out.beginObject();
                    // ttl has no guard and is written every time; Integer.valueOf boxes it for
                    // JsonWriter.value(Number), so 300 is written as the number 300.
                    indexedWriter.writeField(out, 2);
                    out.value(Integer.valueOf(ttl));
                    if ((Object) this != serviceUrl) {
                        indexedWriter.writeField(out, 1);
                        out.value(serviceUrl);
                    }
                    if ((Object) this != headers) {
                        indexedWriter.writeField(out, 37);
                        // As with denies_apis, the type token carries the full generic type
                        // HashMap<String, String> for adapter lookup.
                        TypeToken<HashMap<String, String>> headersToken = new TypeToken<HashMap<String, String>>() {};
                        AdapterResolver.resolveTypeAdapter(registry, headersToken, headers).write(out, headers);
                    }
                    if ((Object) this != params) {
                        indexedWriter.writeField(out, 25);
                        TypeToken<HashMap<String, String>> paramsToken = new TypeToken<HashMap<String, String>>() {};
                        AdapterResolver.resolveTypeAdapter(registry, paramsToken, params).write(out, params);
                    }
                    out.endObject();
                }

                public final void read(Gson registry, JsonReader reader, IdReader idReader) throws IOException {
                    reader.beginObject();
                    nextField:
                    while (reader.hasNext()) {
                        int readId = idReader.readId(reader);
                        while (true) {
                            boolean hasValue = reader.peek() != JsonToken.NULL;
                            switch (readId) {
                                case 2: {
                                    if (hasValue) {

                                        // The cast is unchecked; the key and value types come from
                                        // the type token passed to the registry, not from the
                                        // HashMap.
                                        headers = (HashMap<String, String>) registry.getAdapter(new TypeToken<HashMap<String, String>>() {}).read(reader);
                                        continue nextField;
                                    }
                                    headers = null;
                                    reader.nextNull();
                                    continue nextField;
                                }
                                case 16: {
                                    if (hasValue) {
                                        params = (HashMap<String, String>) registry.getAdapter(new TypeToken<HashMap<String, String>>() {}).read(reader);
                                        continue nextField;
                                    }
                                    params = null;
                                    reader.nextNull();
                                    continue nextField;
                                }
                                case 20: {
                                    if (hasValue) {
                                        if (reader.peek() != JsonToken.BOOLEAN) {
                                            serviceUrl = reader.nextString();
                                            continue nextField;
                                        }
                                        // serviceUrl gets the same boolean-to-text coercion as the
                                        // other string fields.
                                        serviceUrl = Boolean.toString(reader.nextBoolean());
                                        continue nextField;
                                    }
                                    serviceUrl = null;
                                    reader.nextNull();
                                    continue nextField;
                                }
                                case 48: {
                                    if (hasValue) {
                                        try {
                                            // nextInt accepts an integer number or a numeric
                                            // string, so 300 and "300" both give 300, while 1.5 or
                                            // 3000000000 make it throw NumberFormatException.
                                            ttl = reader.nextInt();
                                            continue nextField;
                                        } catch (NumberFormatException e) {
                                            // Rethrown as JsonSyntaxException, the Gson exception
                                            // type for malformed input.
                                            throw new JsonSyntaxException(e);
                                        }
                                    }
                                    // A null ttl only consumes the token; since an int cannot hold
                                    // null, ttl keeps its earlier value, which is 0 on a fresh
                                    // object.
                                    reader.nextNull();
                                    continue nextField;
                                }
                                case 45:
                                    continue;
                                default:
                                    reader.skipValue();
                                    continue nextField;
                            }
                        }
                    }
                    reader.endObject();
                }

            }


        }


    }

}
