/*
 * Converts a tree of settings objects to and from JSON by hand, one writeJson/readJson pair per
 * class, instead of through Gson's reflective binding. The root holds a Common object, which
 * branches into content filtering (Content), time limits (Time, with daily Curfew ranges and daily
 * Quota durations) and per-app control (Applications, Control, ControlApp). Every writeJson opens
 * an object, writes each field after an idw.writeField call with that field's index, and closes
 * the object. Every readJson loops over the keys, turns each key into an int through IdReader, and
 * branches on it. Child objects are read and written through adapters taken from the Gson instance
 * passed down, so one Gson carries the whole tree. All classes are non-static inner classes, so
 * each child instance must be created from an instance of its enclosing class.
 */
package com.telteno.ms.cosmos;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import app.scan.AdapterResolver;
import app.scan.IdReader;
import app.scan.IndexedWriter;

/**
 * Root of the tree; its only state is the common branch, and both methods treat the JSON as one
 * object holding at most that one member.
 */
public class CosmosMergedValues {

   /**
    * Stays null until readJson sees a non-null value for it, or a caller assigns it; a JSON null
    * sets it back to null.
    */
   public Common common;

   public CosmosMergedValues() {

   }

   /**
    * Writes this object as JSON. The caller must have the writer at a value position, and it is
    * left just after the closing brace.
    */
   @SuppressWarnings("unchecked")
   public final void writeJson(Gson adapters, JsonWriter writer, IndexedWriter idw) throws IOException {
      writer.beginObject();
      // The field is written unless it is the very same reference as this object, so a null field
      // still goes to the adapter picked for Common.
      if((Object) this != common) {
         idw.writeField(writer, 7);
         // AdapterResolver is given both the declared class and the current value to pick the
         // adapter, and that adapter writes the nested object in place.
         AdapterResolver.resolveAdapter(adapters, Common.class, common).write(writer, common);
      }
      writer.endObject();
   }

   /**
    * Reads one JSON object into this instance. Keys may come in any order; a key that appears
    * twice is applied twice, so the later value wins. Fields whose keys are absent keep what they
    * held before the call.
    */
   @SuppressWarnings("unchecked")
   public final void readJson(Gson adapters, JsonReader reader, IdReader idr) throws IOException {
      reader.beginObject();
      while(reader.hasNext()) {
         // Each key is turned into an int before its value is looked at; the switch below must
         // then consume exactly one value, or the next readId would land on a value instead of a
         // name.
         final int id = idr.readId(reader);
         // peek only looks at the next token without consuming it, so the null check here leaves
         // the value in place for the branch that reads it.
         final boolean nco = (reader.peek() != JsonToken.NULL);
         switch(id) {
            case 0:{ //type=Common
               if(nco) {
                  // The adapter comes from the Gson passed in, so whatever adapter that Gson holds
                  // for Common decides how the nested object is parsed.
                  common = (Common) adapters.getAdapter(TypeToken.get(Common.class)).read(reader);
               } else {
                  // An explicit JSON null clears the field, and nextNull consumes the null token
                  // so the loop stays in step.
                  common = null;
                  reader.nextNull();
               }
               break;
            }
            default:{
               // An unknown id has its whole value skipped, including any nested object or array,
               // so new keys in the input do not break parsing.
               reader.skipValue();
            }
         }
      }
      // Must match the beginObject above; it fails if any value inside the object was left
      // unconsumed.
      reader.endObject();
   }

   /**
    * Middle node grouping the three policy areas. Being an inner class, a Common can only be built
    * from a CosmosMergedValues instance.
    */
   public class Common {

      /**
       * Null until read or assigned; holds the curfew and quota settings.
       */
      public Time time;
      /**
       * Null until read or assigned; holds the content category switches.
       */
      public Content content;
      /**
       * Null until read or assigned; holds the per-app control settings.
       */
      public Applications applications;

      public Common() {

      }

      /**
       * Writes content, time and applications in that order, each guarded only by the
       * same-reference test against this object, so null members are still handed to their
       * adapters.
       */
      @SuppressWarnings("unchecked")
      public final void writeJson(Gson adapters, JsonWriter writer, IndexedWriter idw) throws IOException {
         writer.beginObject();
         if((Object) this != content) {
            idw.writeField(writer, 21);
            AdapterResolver.resolveAdapter(adapters, Content.class, content).write(writer, content);
         }
         if((Object) this != time) {
            idw.writeField(writer, 27);
            AdapterResolver.resolveAdapter(adapters, Time.class, time).write(writer, time);
         }
         if((Object) this != applications) {
            idw.writeField(writer, 39);
            AdapterResolver.resolveAdapter(adapters, Applications.class, applications).write(writer, applications);
         }
         writer.endObject();
      }

      /**
       * Keys for time, content and applications may arrive in any order. A JSON null clears the
       * matching field, and any other id is skipped whole.
       */
      @SuppressWarnings("unchecked")
      public final void readJson(Gson adapters, JsonReader reader, IdReader idr) throws IOException {
         reader.beginObject();
         while(reader.hasNext()) {
            final int id = idr.readId(reader);
            final boolean nco = (reader.peek() != JsonToken.NULL);
            switch(id) {
               // The Time branch reads through Gson's adapter for Time, which is expected to
               // consume the whole nested object.
               case 28:{ //type=Time
                  if(nco) {
                     time = (Time) adapters.getAdapter(TypeToken.get(Time.class)).read(reader);
                  } else {
                     time = null;
                     reader.nextNull();
                  }
                  break;
               }
               case 29:{ //type=Content
                  if(nco) {
                     content = (Content) adapters.getAdapter(TypeToken.get(Content.class)).read(reader);
                  } else {
                     content = null;
                     reader.nextNull();
                  }
                  break;
               }
               case 23:{ //type=Applications
                  if(nco) {
                     applications = (Applications) adapters.getAdapter(TypeToken.get(Applications.class)).read(reader);
                  } else {
                     applications = null;
                     reader.nextNull();
                  }
                  break;
               }
               case 44:{
                  // values under this id are not read, only skipped
                  reader.skipValue();
                  break;
               }
               default:{
                  reader.skipValue();
               }
            }
         }
         reader.endObject();
      }

      /**
       * Holds the app control settings under one member, control.
       */
      public class Applications {

         public Control control;

         public Applications() {

         }

         /**
          * Writes an object with the control member only; the nested write goes through the
          * adapter picked for Control.
          */
         @SuppressWarnings("unchecked")
         public final void writeJson(Gson adapters, JsonWriter writer, IndexedWriter idw) throws IOException {
            writer.beginObject();
            if((Object) this != control) {
               idw.writeField(writer, 14);
               AdapterResolver.resolveAdapter(adapters, Control.class, control).write(writer, control);
            }
            writer.endObject();
         }

         /**
          * Reads the control member and skips every other key, so on a fresh instance control
          * stays null if its key is absent.
          */
         @SuppressWarnings("unchecked")
         public final void readJson(Gson adapters, JsonReader reader, IdReader idr) throws IOException {
            reader.beginObject();
            while(reader.hasNext()) {
               final int id = idr.readId(reader);
               final boolean nco = (reader.peek() != JsonToken.NULL);
               switch(id) {
                  case 38:{ //type=Control
                     if(nco) {
                        control = (Control) adapters.getAdapter(TypeToken.get(Control.class)).read(reader);
                     } else {
                        control = null;
                        reader.nextNull();
                     }
                     break;
                  }
                  case 22:{
                     // values under this id are not read, only skipped
                     reader.skipValue();
                     break;
                  }
                  default:{
                     reader.skipValue();
                  }
               }
            }
            reader.endObject();
         }

         /**
          * Per-app control settings: two boolean switches and a map from string keys to ControlApp
          * entries.
          */
         public class Control {

            /**
             * A primitive, so it starts false and a JSON null cannot clear it; readJson then
             * leaves the previous value in place.
             */
            public boolean enabled;
            /**
             * Same null behavior as enabled: false by default, and untouched when the input holds
             * null or lacks the key.
             */
            public boolean allow_unknown;
            /**
             * Keyed by string; the map type and its key order come from whichever adapter Gson
             * returns for Map<String, ControlApp>.
             */
            public Map<String, ControlApp> map;

            public Control() {

            }

            /**
             * Writes enabled, then the map if it is not this same reference, then allow_unknown.
             * The two booleans are written on every call, even when false.
             */
            @SuppressWarnings("unchecked")
            public final void writeJson(Gson adapters, JsonWriter writer, IndexedWriter idw) throws IOException {
               writer.beginObject();
                idw.writeField(writer, 20);
                writer.value(enabled);
                if(this != map) {
                  idw.writeField(writer, 43);
                  // The anonymous TypeToken subclass keeps the generic type Map<String,
                  // ControlApp> at runtime, which a plain Map.class would lose through erasure, so
                  // the adapter can serialize the ControlApp values.
                  AdapterResolver.resolveTypeAdapter(adapters, new TypeToken<Map<String, ControlApp>>() {}, map).write(writer, map);
                }
                idw.writeField(writer, 10);
                writer.value(allow_unknown);
               writer.endObject();
            }

            /**
             * Reads enabled, allow_unknown and the map in any key order. A null for either boolean
             * is consumed without changing the field, while a null map clears it.
             */
            @SuppressWarnings("unchecked")
            public final void readJson(Gson adapters, JsonReader reader, IdReader idr) throws IOException {
               reader.beginObject();
               while(reader.hasNext()) {
                  final int id = idr.readId(reader);
                  final boolean nco = (reader.peek() != JsonToken.NULL);
                  switch(id) {
                     case 10:{ //type=boolean
                        if(nco) {
                           // Gson's Boolean adapter returns a boxed Boolean; the cast and
                           // auto-unboxing store it in the primitive, which only works because the
                           // null case was sent to the other branch.
                           enabled = (Boolean) adapters.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                        } else {
                           reader.nextNull();
                        }
                        break;
                     }
                     case 33:{ //type=boolean
                        if(nco) {
                           allow_unknown = (Boolean) adapters.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                        } else {
                           reader.nextNull();
                        }
                        break;
                     }
                     case 9:{ //type=Map<String, ControlApp>
                        if(nco) {
                           // The same TypeToken shape as in writeJson is used here, so reading and
                           // writing go through one adapter type for the map.
                           map = (Map<String, ControlApp>) adapters.getAdapter(new TypeToken<Map<String, ControlApp>>() {}).read(reader);
                        } else {
                           map = null;
                           reader.nextNull();
                        }
                        break;
                     }
                     case 45:{
                        // values under this id are not read, only skipped
                        reader.skipValue();
                        break;
                     }
                     default:{
                        reader.skipValue();
                     }
                  }
               }
               reader.endObject();
            }

            /**
             * One entry of the control map: whether the app is allowed, an optional package string
             * and whether it is time limited.
             */
            public class ControlApp {

               public boolean allowed;
               /**
                * A Java field cannot be named package because it is a keyword, so the annotation
                * gives Gson's reflective binding the JSON name instead; the hand-written methods
                * here go by the int ids.
                */
               @SerializedName(value="package")
               public String packageId;
               public boolean time_limited;

               public ControlApp() {

               }

               /**
                * Takes no Gson because every member is a string or a boolean written straight to
                * the writer. packageId is written first, and only when it is not this same
                * reference, then allowed and time_limited are always written.
                */
               public final void writeJson(JsonWriter writer, IndexedWriter idw) throws IOException {
                  writer.beginObject();
                  if((Object) this != packageId) {
                     idw.writeField(writer, 38);
                     writer.value(packageId);
                  }
                  idw.writeField(writer, 33);
                  writer.value(allowed);
                  idw.writeField(writer, 44);
                  writer.value(time_limited);
                  writer.endObject();
               }

               /**
                * Reads packageId, time_limited and allowed in any key order. The booleans keep
                * their old value on null, while a null packageId clears it.
                */
               @SuppressWarnings("unchecked")
               public final void readJson(Gson adapters, JsonReader reader, IdReader idr) throws IOException {
                  reader.beginObject();
                  while(reader.hasNext()) {
                     final int id = idr.readId(reader);
                     final boolean nco = (reader.peek() != JsonToken.NULL);
                     switch(id) {
                        case 43:{ //type=String
                           if(nco) {
                              // A bare boolean is accepted as the package value and kept as its
                              // text, so true becomes the string "true".
                              if (reader.peek() == JsonToken.BOOLEAN) {
                                 packageId = Boolean.toString(reader.nextBoolean());
                              } else {
                                 // nextString also accepts a JSON number and returns its text, so
                                 // 42 becomes "42"; an object or array here raises an exception
                                 // from the reader.
                                 packageId = reader.nextString();
                              }
                           } else {
                              packageId = null;
                              reader.nextNull();
                           }
                           break;
                        }
                        case 3:{ //type=boolean
                           if(nco) {
                              time_limited = (Boolean) adapters.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                           } else {
                              reader.nextNull();
                           }
                           break;
                        }
                        case 18:{
                           // values under this id are not read, only skipped
                           reader.skipValue();
                           break;
                        }
                        case 39:{ //type=boolean
                           if(nco) {
                              allowed = (Boolean) adapters.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                           } else {
                              reader.nextNull();
                           }
                           break;
                        }
                        default:{
                           reader.skipValue();
                        }
                     }
                  }
                  reader.endObject();
               }
            }
         }
      }

      /**
       * Time settings: a master switch plus the curfew and quota schedules, each of which may be
       * null.
       */
      public class Time {

         public boolean enabled;
         public Curfew curfew;
         public Quota quota;

         public Time() {

         }

         /**
          * Writes enabled on every call, then quota and then curfew, each unless it is this same
          * reference, through the adapters picked for their classes.
          */
         @SuppressWarnings("unchecked")
         public final void writeJson(Gson adapters, JsonWriter writer, IndexedWriter idw) throws IOException {
            writer.beginObject();
            idw.writeField(writer, 20);
            writer.value(enabled);
            if((Object) this != quota) {
               idw.writeField(writer, 24);
               AdapterResolver.resolveAdapter(adapters, Quota.class, quota).write(writer, quota);
            }
            if((Object) this != curfew) {
               idw.writeField(writer, 11);
               AdapterResolver.resolveAdapter(adapters, Curfew.class, curfew).write(writer, curfew);
            }
            writer.endObject();
         }

         /**
          * Reads quota, curfew and enabled in any key order; a null enabled leaves the boolean as
          * it was, while null quota or curfew clears that member.
          */
         @SuppressWarnings("unchecked")
         public final void readJson(Gson adapters, JsonReader reader, IdReader idr) throws IOException {
            reader.beginObject();
            while(reader.hasNext()) {
               final int id = idr.readId(reader);
               final boolean nco = (reader.peek() != JsonToken.NULL);
               switch(id) {
                  case 42:{ //type=Quota
                     if(nco) {
                        // The quota object is parsed by Gson's adapter for Quota, so its own rules
                        // for nulls and unknown keys apply inside it.
                        quota = (Quota) adapters.getAdapter(TypeToken.get(Quota.class)).read(reader);
                     } else {
                        quota = null;
                        reader.nextNull();
                     }
                     break;
                  }
                  case 7:{ //type=Curfew
                     if(nco) {
                        curfew = (Curfew) adapters.getAdapter(TypeToken.get(Curfew.class)).read(reader);
                     } else {
                        curfew = null;
                        reader.nextNull();
                     }
                     break;
                  }
                  case 22:{
                     // values under this id are not read, only skipped
                     reader.skipValue();
                     break;
                  }
                  case 10:{ //type=boolean
                     if(nco) {
                        enabled = (Boolean) adapters.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                     } else {
                        reader.nextNull();
                     }
                     break;
                  }
                  default:{
                     reader.skipValue();
                  }
               }
            }
            reader.endObject();
         }

         /**
          * Weekly curfew: a switch plus one CurfewDay per weekday, any of which may be null when
          * its key is missing or null in the input.
          */
         public class Curfew {

            public boolean enabled;
            public CurfewDay sunday;
            public CurfewDay monday;
            public CurfewDay tuesday;
            public CurfewDay friday;
            public CurfewDay saturday;
            public CurfewDay thursday;
            public CurfewDay wednesday;

            public Curfew() {

            }

            /**
             * Looks up a day by field name through reflection and returns null on any failure.
             * getDay("monday") returns the monday field, while getDay("Monday") throws
             * NoSuchFieldException inside because lookup is case sensitive, and a null name throws
             * NullPointerException; either way null comes back.
             */
            public CurfewDay getDay(String day) {
                try {
                    // Any declared field name is accepted here, so getDay("enabled") reads the
                    // Boolean and the cast to CurfewDay throws ClassCastException, which is caught
                    // and turns into null as well.
                    return (CurfewDay)Curfew.class.getDeclaredField(day).get(this);
                } catch (Exception e) {
                    // The exception is only printed; the caller sees nothing but the null return,
                    // so a missing day and a bad name look the same.
                    e.printStackTrace();
                }
                return null;
            }

            /**
             * Writes enabled on every call, then the seven days from monday through sunday, each
             * passed to the CurfewDay adapter unless it is this same reference.
             */
            @SuppressWarnings("unchecked")
            public final void writeJson(Gson adapters, JsonWriter writer, IndexedWriter idw) throws IOException {
               writer.beginObject();
                idw.writeField(writer, 20);
                writer.value(enabled);
                if((Object) this != monday) {
                  idw.writeField(writer, 36);
                  AdapterResolver.resolveAdapter(adapters, CurfewDay.class, monday).write(writer, monday);
                }
                if((Object) this != tuesday) {
                  idw.writeField(writer, 5);
                  AdapterResolver.resolveAdapter(adapters, CurfewDay.class, tuesday).write(writer, tuesday);
                }
                if((Object) this != wednesday) {
                  idw.writeField(writer, 16);
                  AdapterResolver.resolveAdapter(adapters, CurfewDay.class, wednesday).write(writer, wednesday);
                }
                if((Object) this != thursday) {
                  idw.writeField(writer, 29);
                  AdapterResolver.resolveAdapter(adapters, CurfewDay.class, thursday).write(writer, thursday);
                }
                if((Object) this != friday) {
                  idw.writeField(writer, 18);
                  AdapterResolver.resolveAdapter(adapters, CurfewDay.class, friday).write(writer, friday);
                }
                if((Object) this != saturday) {
                  idw.writeField(writer, 42);
                  AdapterResolver.resolveAdapter(adapters, CurfewDay.class, saturday).write(writer, saturday);
                }
                if((Object) this != sunday) {
                  idw.writeField(writer, 34);
                  AdapterResolver.resolveAdapter(adapters, CurfewDay.class, sunday).write(writer, sunday);
                }
               writer.endObject();
            }

            /**
             * The day keys may arrive in any order and are matched by id, so the order of the
             * cases has no effect; each CurfewDay is read by Gson's adapter, and an explicit null
             * clears that day.
             */
            @SuppressWarnings("unchecked")
            public final void readJson(Gson adapters, JsonReader reader, IdReader idr) throws IOException {
               reader.beginObject();
               while(reader.hasNext()) {
                  final int id = idr.readId(reader);
                  final boolean nco = (reader.peek() != JsonToken.NULL);
                  switch(id) {
                     // Ids here route each value to its day field; changing a case number moves
                     // data to a different day without any error.
                     case 31:{ //type=CurfewDay
                        if(nco) {
                           wednesday = (CurfewDay) adapters.getAdapter(TypeToken.get(CurfewDay.class)).read(reader);
                        } else {
                           wednesday = null;
                           reader.nextNull();
                        }
                        break;
                     }
                     case 5:{ //type=CurfewDay
                        if(nco) {
                           monday = (CurfewDay) adapters.getAdapter(TypeToken.get(CurfewDay.class)).read(reader);
                        } else {
                           monday = null;
                           reader.nextNull();
                        }
                        break;
                     }
                     case 11:{ //type=CurfewDay
                        if(nco) {
                           tuesday = (CurfewDay) adapters.getAdapter(TypeToken.get(CurfewDay.class)).read(reader);
                        } else {
                           tuesday = null;
                           reader.nextNull();
                        }
                        break;
                     }
                     case 10:{ //type=boolean
                        if(nco) {
                           enabled = (Boolean) adapters.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                        } else {
                           reader.nextNull();
                        }
                        break;
                     }
                     case 26:{ //type=CurfewDay
                        if(nco) {
                           saturday = (CurfewDay) adapters.getAdapter(TypeToken.get(CurfewDay.class)).read(reader);
                        } else {
                           saturday = null;
                           reader.nextNull();
                        }
                        break;
                     }
                     case 46:{ //type=CurfewDay
                        if(nco) {
                           thursday = (CurfewDay) adapters.getAdapter(TypeToken.get(CurfewDay.class)).read(reader);
                        } else {
                           thursday = null;
                           reader.nextNull();
                        }
                        break;
                     }
                     case 24:{ //type=CurfewDay
                        if(nco) {
                           friday = (CurfewDay) adapters.getAdapter(TypeToken.get(CurfewDay.class)).read(reader);
                        } else {
                           friday = null;
                           reader.nextNull();
                        }
                        break;
                     }
                     case 21:{ //type=CurfewDay
                        if(nco) {
                           sunday = (CurfewDay) adapters.getAdapter(TypeToken.get(CurfewDay.class)).read(reader);
                        } else {
                           sunday = null;
                           reader.nextNull();
                        }
                        break;
                     }
                     case 45:{
                        // values under this id are not read, only skipped
                        reader.skipValue();
                        break;
                     }
                     default:{
                        reader.skipValue();
                     }
                  }
               }
               reader.endObject();
            }

            /**
             * One day's curfew, held as a list of Range entries; the list may be null.
             */
            public class CurfewDay {

               /**
                * A Vector, so adding and reading ranges is synchronized per call; the list stays
                * null until read or assigned.
                */
               public Vector<Range> ranges;

               public CurfewDay() {

               }

               @SuppressWarnings("unchecked")
               public final void writeJson(Gson adapters, JsonWriter writer, IndexedWriter idw) throws IOException {
                  writer.beginObject();
                  if((Object) this != ranges) {
                     idw.writeField(writer, 26);
                     // The TypeToken for Vector<Range> keeps the element type at runtime, so each
                     // element is written by the adapter for Range rather than as a raw object.
                     AdapterResolver.resolveTypeAdapter(adapters, new TypeToken<Vector<Range>>() {}, ranges).write(writer, ranges);
                  }
                  writer.endObject();
               }

               @SuppressWarnings("unchecked")
               public final void readJson(Gson adapters, JsonReader reader, IdReader idr) throws IOException {
                  reader.beginObject();
                  while(reader.hasNext()) {
                     final int id = idr.readId(reader);
                     final boolean nco = (reader.peek() != JsonToken.NULL);
                     switch(id) {
                        case 8:{ //type=Vector<Range>
                           if(nco) {
                              // Reads the list through the same Vector<Range> token used on write,
                              // so elements come back as Range objects.
                              ranges = (Vector<Range>) adapters.getAdapter(new TypeToken<Vector<Range>>() {}).read(reader);
                           } else {
                              ranges = null;
                              reader.nextNull();
                           }
                           break;
                        }
                        case 18:{
                           // values under this id are not read, only skipped
                           reader.skipValue();
                           break;
                        }
                        default:{
                           reader.skipValue();
                        }
                     }
                  }
                  reader.endObject();
               }

               /**
                * A single span with two ints, from and until. Nothing here checks that from is
                * below until or that either is non-negative.
                */
               public class Range {

                  /**
                   * Starts at 0 and keeps its value when the input has null or no key for it.
                   */
                  public int from;
                  /**
                   * Same defaults as from: 0 until read, untouched by null or a missing key.
                   */
                  public int until;

                  public Range() {

                  }

                  /**
                   * Takes no Gson because both members are plain ints. Each int is boxed so the
                   * Number overload of JsonWriter.value is used, and both are written on every
                   * call, even when 0.
                   */
                  public final void writeJson(JsonWriter writer, IndexedWriter idw) throws IOException {
                     writer.beginObject();
                      idw.writeField(writer, 6);
                      writer.value(Integer.valueOf(from));
                      idw.writeField(writer, 47);
                      writer.value(Integer.valueOf(until));
                     writer.endObject();
                  }

                  /**
                   * Reads until and from in any key order. A JSON null leaves the field as it was,
                   * and a value that is not an int fails the whole read.
                   */
                  public final void readJson(JsonReader reader, IdReader idr) throws IOException {
                     reader.beginObject();
                     while(reader.hasNext()) {
                        final int id = idr.readId(reader);
                        final boolean nco = (reader.peek() != JsonToken.NULL);
                        switch(id) {
                           case 47:{ //type=int
                              if(nco) {
                                 try {
                                    // nextInt accepts a JSON number or a quoted number that fits
                                    // in an int, so 600 and "600" both give 600, while 1.5 or
                                    // 3000000000 raise NumberFormatException.
                                    until = reader.nextInt();
                                 } catch (NumberFormatException e) {
                                     // The number error is rethrown as Gson's JsonSyntaxException,
                                     // so callers see one exception type for malformed JSON.
                                     throw new JsonSyntaxException(e);
                                 }
                              } else {
                                 // Only the null token is consumed; from and until keep their old
                                 // values, so a reused Range can carry stale numbers after a null.
                                 reader.nextNull();
                              }
                              break;
                           }
                           case 4:{ //type=int
                              if(nco) {
                                 try {
                                    from = reader.nextInt();
                                 } catch (NumberFormatException e) {
                                     throw new JsonSyntaxException(e);
                                 }
                              } else {
                                 reader.nextNull();
                              }
                              break;
                           }
                           case 36:{
                              // values under this id are not read, only skipped
                              reader.skipValue();
                              break;
                           }
                           default:{
                              reader.skipValue();
                           }
                        }
                     }
                     reader.endObject();
                  }
               }
            }
         }

         /**
          * Weekly quota: a switch plus one QuotaDay per weekday, any of which may be null when its
          * key is missing or null in the input.
          */
         public class Quota {

            public boolean enabled;
            public QuotaDay sunday;
            public QuotaDay monday;
            public QuotaDay tuesday;
            public QuotaDay friday;
            public QuotaDay saturday;
            public QuotaDay thursday;
            public QuotaDay wednesday;

            public Quota() {

            }

            /**
             * Works like Curfew.getDay but on Quota's fields. getDay("friday") returns the friday
             * field, while an unknown name, a null name or a non-QuotaDay field such as "enabled"
             * is caught, printed and returns null.
             */
            public QuotaDay getDay(String day) {
                try {
                    return (QuotaDay)Quota.class.getDeclaredField(day).get(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            /**
             * Writes enabled on every call, then monday through sunday, each through the QuotaDay
             * adapter unless it is this same reference.
             */
            @SuppressWarnings("unchecked")
            public final void writeJson(Gson adapters, JsonWriter writer, IndexedWriter idw) throws IOException {
               writer.beginObject();
                idw.writeField(writer, 20);
                writer.value(enabled);
                if((Object) this != monday) {
                  idw.writeField(writer, 36);
                  AdapterResolver.resolveAdapter(adapters, QuotaDay.class, monday).write(writer, monday);
                }
                if((Object) this != tuesday) {
                  idw.writeField(writer, 5);
                  AdapterResolver.resolveAdapter(adapters, QuotaDay.class, tuesday).write(writer, tuesday);
                }
                if((Object) this != wednesday) {
                  idw.writeField(writer, 16);
                  AdapterResolver.resolveAdapter(adapters, QuotaDay.class, wednesday).write(writer, wednesday);
                }
                if((Object) this != thursday) {
                  idw.writeField(writer, 29);
                  AdapterResolver.resolveAdapter(adapters, QuotaDay.class, thursday).write(writer, thursday);
                }
                if((Object) this != friday) {
                  idw.writeField(writer, 18);
                  AdapterResolver.resolveAdapter(adapters, QuotaDay.class, friday).write(writer, friday);
                }
                if((Object) this != saturday) {
                  idw.writeField(writer, 42);
                  AdapterResolver.resolveAdapter(adapters, QuotaDay.class, saturday).write(writer, saturday);
                }
                if((Object) this != sunday) {
                  idw.writeField(writer, 34);
                  AdapterResolver.resolveAdapter(adapters, QuotaDay.class, sunday).write(writer, sunday);
                }
               writer.endObject();
            }

            /**
             * Reads the seven days and enabled in any key order; a null day is cleared, a null
             * enabled is consumed and left unchanged, and unknown ids are skipped whole.
             */
            @SuppressWarnings("unchecked")
            public final void readJson(Gson adapters, JsonReader reader, IdReader idr) throws IOException {
               reader.beginObject();
               while(reader.hasNext()) {
                  final int id = idr.readId(reader);
                  final boolean nco = (reader.peek() != JsonToken.NULL);
                  switch(id) {
                     case 31:{ //type=QuotaDay
                        if(nco) {
                           wednesday = (QuotaDay) adapters.getAdapter(TypeToken.get(QuotaDay.class)).read(reader);
                        } else {
                           wednesday = null;
                           reader.nextNull();
                        }
                        break;
                     }
                     case 5:{ //type=QuotaDay
                        if(nco) {
                           monday = (QuotaDay) adapters.getAdapter(TypeToken.get(QuotaDay.class)).read(reader);
                        } else {
                           monday = null;
                           reader.nextNull();
                        }
                        break;
                     }
                     case 11:{ //type=QuotaDay
                        if(nco) {
                           tuesday = (QuotaDay) adapters.getAdapter(TypeToken.get(QuotaDay.class)).read(reader);
                        } else {
                           tuesday = null;
                           reader.nextNull();
                        }
                        break;
                     }
                     case 10:{ //type=boolean
                        if(nco) {
                           enabled = (Boolean) adapters.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                        } else {
                           reader.nextNull();
                        }
                        break;
                     }
                     case 26:{ //type=QuotaDay
                        if(nco) {
                           saturday = (QuotaDay) adapters.getAdapter(TypeToken.get(QuotaDay.class)).read(reader);
                        } else {
                           saturday = null;
                           reader.nextNull();
                        }
                        break;
                     }
                     case 46:{ //type=QuotaDay
                        if(nco) {
                           thursday = (QuotaDay) adapters.getAdapter(TypeToken.get(QuotaDay.class)).read(reader);
                        } else {
                           thursday = null;
                           reader.nextNull();
                        }
                        break;
                     }
                     case 24:{ //type=QuotaDay
                        if(nco) {
                           friday = (QuotaDay) adapters.getAdapter(TypeToken.get(QuotaDay.class)).read(reader);
                        } else {
                           friday = null;
                           reader.nextNull();
                        }
                        break;
                     }
                     case 21:{ //type=QuotaDay
                        if(nco) {
                           sunday = (QuotaDay) adapters.getAdapter(TypeToken.get(QuotaDay.class)).read(reader);
                        } else {
                           sunday = null;
                           reader.nextNull();
                        }
                        break;
                     }
                     case 45:{
                        // values under this id are not read, only skipped
                        reader.skipValue();
                        break;
                     }
                     default:{
                        reader.skipValue();
                     }
                  }
               }
               reader.endObject();
            }

            /**
             * One day's quota: a switch and an int duration. Nothing here limits the duration's
             * range or sign.
             */
            public class QuotaDay {

               public boolean enabled;
               /**
                * Starts at 0; a null or missing key leaves it unchanged, and a non-int value fails
                * the read.
                */
               public int duration;

               public QuotaDay() {

               }

               /**
                * Takes no Gson because both members are primitives; both are written on every
                * call, with duration boxed so the Number overload of JsonWriter.value is used.
                */
               public final void writeJson(JsonWriter writer, IndexedWriter idw) throws IOException {
                  writer.beginObject();
                   idw.writeField(writer, 20);
                   writer.value(enabled);
                   idw.writeField(writer, 15);
                   writer.value(Integer.valueOf(duration));
                  writer.endObject();
               }

               /**
                * Reads duration and enabled in any key order; duration goes through nextInt with
                * the same int rules as Range, so a value such as 90 is accepted while 90.5 fails
                * the read.
                */
               @SuppressWarnings("unchecked")
               public final void readJson(Gson adapters, JsonReader reader, IdReader idr) throws IOException {
                  reader.beginObject();
                  while(reader.hasNext()) {
                     final int id = idr.readId(reader);
                     final boolean nco = (reader.peek() != JsonToken.NULL);
                     switch(id) {
                        case 49:{ //type=int
                           if(nco) {
                              try {
                                 duration = reader.nextInt();
                              } catch (NumberFormatException e) {
                                  // Rethrown as JsonSyntaxException so a bad duration fails the
                                  // whole parse like other malformed JSON.
                                  throw new JsonSyntaxException(e);
                              }
                           } else {
                              reader.nextNull();
                           }
                           break;
                        }
                        case 10:{ //type=boolean
                           if(nco) {
                              enabled = (Boolean) adapters.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                           } else {
                              reader.nextNull();
                           }
                           break;
                        }
                        case 18:{
                           // values under this id are not read, only skipped
                           reader.skipValue();
                           break;
                        }
                        default:{
                           reader.skipValue();
                        }
                     }
                  }
                  reader.endObject();
               }
            }
         }
      }

      /**
       * Content filtering: a switch plus a map from category names to allow flags.
       */
      public class Content {

         public boolean enabled;
         /**
          * The map type and its key order come from whichever adapter Gson returns for Map<String,
          * Boolean>; a null value clears the whole map, not one entry.
          */
         public Map<String, Boolean> allowedCategories;

         public Content() {

         }

         /**
          * Writes enabled on every call, then the category map unless it is this same reference.
          */
         @SuppressWarnings("unchecked")
         public final void writeJson(Gson adapters, JsonWriter writer, IndexedWriter idw) throws IOException {
            writer.beginObject();
            idw.writeField(writer, 20);
            writer.value(enabled);
            if(this != allowedCategories) {
               idw.writeField(writer, 28);
               // The token picks the adapter for the Map<String, Boolean> shape; the same token is
               // used on read so both sides handle the map alike.
               AdapterResolver.resolveTypeAdapter(adapters, new TypeToken<Map<String, Boolean>>() {}, allowedCategories).write(writer, allowedCategories);
            }
               writer.endObject();
         }

         @SuppressWarnings("unchecked")
         public final void readJson(Gson adapters, JsonReader reader, IdReader idr) throws IOException {
            reader.beginObject();
            while(reader.hasNext()) {
               final int id = idr.readId(reader);
               final boolean nco = (reader.peek() != JsonToken.NULL);
               switch(id) {
                  case 1:{ //type=Map<String, Boolean>
                     if(nco) {
                        // The unchecked cast is what the method's SuppressWarnings annotation
                        // covers; the adapter picked for the token is trusted to return a Map with
                        // Boolean values.
                        allowedCategories = (Map<String, Boolean>) adapters.getAdapter(new TypeToken<Map<String, Boolean>>() {}).read(reader);
                     } else {
                        allowedCategories = null;
                        reader.nextNull();
                     }
                     break;
                  }
                  case 22:{
                     // values under this id are not read, only skipped
                     reader.skipValue();
                     break;
                  }
                  case 10:{ //type=boolean
                     if(nco) {
                        // Unboxed into the primitive field; this branch is reached only for
                        // non-null tokens, so the unboxing cannot meet a null from the input.
                        enabled = (Boolean) adapters.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                     } else {
                        reader.nextNull();
                     }
                     break;
                  }
                  default:{
                     reader.skipValue();
                  }
               }
            }
            reader.endObject();
         }
      }
   }

}
