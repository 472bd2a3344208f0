/*
 * Holds up to four maps of learn-more entries, each entry a title, URL and footer stored under
 * string keys that findEntry looks up as language tags. The public constructor parses JSON into
 * config with Gson's reflective binding, where the SerializedName names apply; readFrom and
 * writeTo give a second, numbered route that LearnMoreSetAdapter and LearnMoreEntryAdapter drive.
 * isPageListEmpty, hasPages and findEntry all pick their map through selectPages, so a null config
 * makes each of them report false or null.
 */
package app.scan;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.Primitives;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

public final class LearnMoreConfig {
    /**
     * Stays null when parsing fails; every query then returns false or null.
     */
    public LearnMoreSet config;

    public LearnMoreConfig() {
        this("");
        FeatureFlags.getInstance();
    }

    private LearnMoreConfig(String str) {
        try {
            // wrap leaves a non-primitive class unchanged, so this is only a checked cast; any
            // exception, including one from malformed JSON, is swallowed and config keeps null.
            this.config = (LearnMoreSet) Primitives.wrap(LearnMoreSet.class).cast(new GsonBuilder().create().fromJson(new StringReader(str), LearnMoreSet.class));
        } catch (Exception e) {
        }
    }

    public final boolean isPageListEmpty(int i) {
        // True only when the slot's map exists and has no entries; a missing config, unknown slot
        // or absent map gives false, so this is not the negation of hasPages.
        return (this.config == null || selectPages(i) == null || selectPages(i).size() != 0) ? false : true;
    }

    public final boolean hasPages(int i) {
        // True when the slot's map exists with at least one entry.
        return (this.config == null || selectPages(i) == null || selectPages(i).size() <= 0) ? false : true;
    }

    /**
     * Tries three keys in order: the exact tag, the part before the first hyphen, then en. For
     * pt-BR it looks up pt-BR, then pt, then en; null comes back only when none match or the slot
     * has no map.
     */
    public final LearnMoreSet.LearnMoreEntry findEntry(int i, String str) {
        LearnMoreSet.LearnMoreEntry learnMoreEntry = null;
        Map selectPages = selectPages(i);
        if (selectPages != null) {
            learnMoreEntry = (LearnMoreSet.LearnMoreEntry) selectPages.get(str);
            if (learnMoreEntry == null) {
                String[] split = str.split("-");
                if (split.length > 0) {
                    learnMoreEntry = (LearnMoreSet.LearnMoreEntry) selectPages.get(split[0]);
                }
            }
            if (learnMoreEntry == null) {
                learnMoreEntry = (LearnMoreSet.LearnMoreEntry) selectPages.get("en");
            }
        }
        return learnMoreEntry;
    }

    /**
     * Slot numbers outside 0 to 3, or a missing config, select no map and return null.
     */
    private Map<String, LearnMoreSet.LearnMoreEntry> selectPages(int i) {
        Map<String, LearnMoreSet.LearnMoreEntry> map = null;
        if (this.config == null) {
            return null;
        }
        // Slot 0 selects pages1, bound to learn_more_1 under reflective parsing, through slot 3
        // selecting pages4 and learn_more_4.
        switch (i) {
            case 0:
                map = this.config.pages1;
                break;
            case 1:
                map = this.config.pages2;
                break;
            case 2:
                map = this.config.pages3;
                break;
            case 3:
                map = this.config.pages4;
                break;
        }
        return map;
    }

    /**
     * The four maps are filled either by Gson reflection or by readFrom, and emitted by writeTo.
     */
    public static class LearnMoreSet {
        @SerializedName(value = "learn_more_1")
        private Map<String, LearnMoreEntry> pages1;
        @SerializedName(value = "learn_more_2")
        private Map<String, LearnMoreEntry> pages2;
        @SerializedName(value = "learn_more_3")
        private Map<String, LearnMoreEntry> pages3;
        @SerializedName(value = "learn_more_4")
        private Map<String, LearnMoreEntry> pages4;

        public static class LearnMoreEntry {
            @SerializedName(value = "title")
            public String title;
            @SerializedName(value = "url")
            public String url;
            @SerializedName(value = "footer")
            public String footer;

            /**
             * readId turns each field name into a number: 12 fills footer, 32 url and 34 title,
             * while any other number, 22 included, has its value skipped. A JSON null stores null,
             * a boolean is stored as the text true or false, and other values go through
             * nextString, which returns a number's text, such as 5 as "5", and throws on an object
             * or array.
             */
            public final void readFrom(JsonReader reader, IdReader idReader) throws IOException {
                reader.beginObject();
                while (reader.hasNext()) {
                    int id = idReader.readId(reader);
                    // obj is only a marker: non-null when the next value is not a JSON null.
                    Object obj = reader.peek() != JsonToken.NULL ? 1 : null;
                    switch (id) {
                        case 12:
                            if (obj == null) {
                                this.footer = null;
                                reader.nextNull();
                                break;
                            } else if (reader.peek() != JsonToken.BOOLEAN) {
                                this.footer = reader.nextString();
                                break;
                            } else {
                                this.footer = Boolean.toString(reader.nextBoolean());
                                break;
                            }
                        case 22:
                            reader.skipValue();
                            break;
                        case 32:
                            if (obj == null) {
                                this.url = null;
                                reader.nextNull();
                                break;
                            } else if (reader.peek() != JsonToken.BOOLEAN) {
                                this.url = reader.nextString();
                                break;
                            } else {
                                this.url = Boolean.toString(reader.nextBoolean());
                                break;
                            }
                        case 34:
                            if (obj == null) {
                                this.title = null;
                                reader.nextNull();
                                break;
                            } else if (reader.peek() != JsonToken.BOOLEAN) {
                                this.title = reader.nextString();
                                break;
                            } else {
                                this.title = Boolean.toString(reader.nextBoolean());
                                break;
                            }
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
            }

            /**
             * Writes title, footer and url in that order under field indexes 8, 46 and 31, which
             * nameWriter turns into names; each field is handed to writer.value even when it is
             * null.
             */
            public final void writeTo(JsonWriter writer, IndexedWriter nameWriter) throws IOException {
                writer.beginObject();
                if ((Object) this != this.title) {
                    nameWriter.writeField(writer, 8);
                    writer.value(this.title);
                }
                if ((Object) this != this.footer) {
                    nameWriter.writeField(writer, 46);
                    writer.value(this.footer);
                }
                if ((Object) this != this.url) {
                    nameWriter.writeField(writer, 31);
                    writer.value(this.url);
                }
                writer.endObject();
            }
        }

        /**
         * Id 40 fills pages1, 41 pages2, 25 pages3 and 14 pages4, each map read by the Gson
         * adapter for its type token, while 44 and unknown ids are skipped. A JSON null value sets
         * that map to null and consumes the token.
         */
        public final void readFrom(Gson gson, JsonReader reader, IdReader idReader) throws IOException {
            reader.beginObject();
            while (reader.hasNext()) {
                int id = idReader.readId(reader);
                Object obj = reader.peek() != JsonToken.NULL ? 1 : null;
                switch (id) {
                    case 14:
                        if (obj == null) {
                            this.pages4 = null;
                            reader.nextNull();
                            break;
                        } else {
                            this.pages4 = (Map) gson.getAdapter(new PageMapAdapter()).read(reader);
                            break;
                        }
                    case 25:
                        if (obj == null) {
                            this.pages3 = null;
                            reader.nextNull();
                            break;
                        } else {
                            this.pages3 = (Map) gson.getAdapter(new Pages3Type()).read(reader);
                            break;
                        }
                    case 40:
                        if (obj == null) {
                            this.pages1 = null;
                            reader.nextNull();
                            break;
                        } else {
                            this.pages1 = (Map) gson.getAdapter(new Pages1Type()).read(reader);
                            break;
                        }
                    case 41:
                        if (obj == null) {
                            this.pages2 = null;
                            reader.nextNull();
                            break;
                        } else {
                            this.pages2 = (Map) gson.getAdapter(new Pages2Type()).read(reader);
                            break;
                        }
                    case 44:
                        reader.skipValue();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        }

        /**
         * Emits pages1 to pages4 in order under indexes 35, 48, 32 and 19, which differ from the
         * read ids (pages1 is read as 40). Each map, null included, is written with the adapter
         * AdapterResolver returns for its type token and value.
         */
        public final void writeTo(Gson gson, JsonWriter writer, IndexedWriter nameWriter) throws IOException {
            writer.beginObject();
            if (this != this.pages1) {
                nameWriter.writeField(writer, 35);
                AdapterResolver.resolveTypeAdapter(gson, new Pages1Type(), this.pages1).write(writer, this.pages1);
            }
            if (this != this.pages2) {
                nameWriter.writeField(writer, 48);
                AdapterResolver.resolveTypeAdapter(gson, new Pages2Type(), this.pages2).write(writer, this.pages2);
            }
            if (this != this.pages3) {
                nameWriter.writeField(writer, 32);
                AdapterResolver.resolveTypeAdapter(gson, new Pages3Type(), this.pages3).write(writer, this.pages3);
            }
            if (this != this.pages4) {
                nameWriter.writeField(writer, 19);
                AdapterResolver.resolveTypeAdapter(gson, new PageMapAdapter(), this.pages4).write(writer, this.pages4);
            }
            writer.endObject();
        }
    }
}
