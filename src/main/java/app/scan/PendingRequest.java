/*
 * Combines two roles. Static members do tag-filtered file logging with size-based rotation and
 * e-mail sharing of dump files. Instances batch Event JSON objects into one upload body. Logging
 * stays off until configure receives a non-empty tag list and logFilePattern is set; each line
 * goes to the file named by formatting the pattern with 1. A batch accepts events through tryAdd
 * until a size limit is reached or it is finished; compress then writes them as a gzipped JSON
 * array and seals it. Only finished batches serialize, in a versioned custom format; reading also
 * accepts an older compressed layout.
 */
package app.scan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;

import androidx.core.content.FileProvider;

import com.telteno.ms.R;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class PendingRequest implements Serializable {
    public static boolean debugMode = false;
    public static boolean fileLogging = false;

    /**
     * Both version strings are written into every log header by writeHeader.
     */
    public static String appVersion;
    public static String buildVersion;

    /**
     * Lines are also appended to the telemetry remote log when this is true or when debugMode is
     * false.
     */
    public  static boolean remoteEnabled = false;

    private static boolean initialized = false;
    private static String supportEmail;
    /**
     * A String.format pattern taking one integer file index: 1 is the current file and 2 the
     * rotated one. Its parent directory is where shareLogs looks for files.
     */
    public  static String logFilePattern;

    /**
     * null disables all file logging; otherwise only lines whose tag is in the set are written.
     */
    private static HashSet<String> allowedTags = null;

    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the class-synchronized writeLog
     * and writeHeader.
     */
    private static final SimpleDateFormat timestampFormat =
          new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
    /**
     * Counts writes between size checks, so the log file's length is read only occasionally rather
     * than on every line.
     */
    private static int writeCount = 0;

    /**
     * Configures logging
     *
     * @param tags         Semicolon-separated list of tags to log
     * @param supportEmail Support e-mail address for log reports
     */
    public static void configure(String tags, String supportEmail) {
        // Set before the tag check, so even an empty tag list counts as configured.
        initialized = true;

        PendingRequest.supportEmail = supportEmail;

        // An empty list turns logging off entirely, because writeLog returns when allowedTags is
        // null.
        if(tags.length() == 0) {
            allowedTags = null;
            return;
        }

        // Example: "Net; UI;Net" yields the set {Net, UI}, because trimming removes the spaces and
        // the set drops the duplicate.
        String[] colonSeparated = tags.split(";");
        allowedTags = new HashSet<String>();
        for(String s : colonSeparated) {
            allowedTags.add(s.trim());
        }
    }

    synchronized public static void log(String tag, String type, String logLine) {
        // A null pattern gives a null path, which is never used, because writeLog returns first
        // when the pattern is null.
        String preparedLine = logFilePattern == null ? null : String.format(Locale.US, logFilePattern, 1);

        writeLog(tag, type, logLine, preparedLine);

    }


    synchronized private static void writeLog(String tag,String type, String logLine,
                                              String preparedLine) {
        // Writes only when configured, when the tag list exists and contains this tag, and when a
        // pattern is set.
        if(!initialized || (!debugMode && debugMode) || allowedTags == null
              || !allowedTags.contains(tag) || logFilePattern == null) {
            // Abort if logging has not been configured
            return;
        }

        // Roll over every 1000 calls and if the file has grown too large
        if(writeCount > 1000) {
            // The counter climbs to 1001, so the size check runs on the following call, about once
            // every 1002 calls, and the counter is reset whether or not rotation happened.
            File testFile = new File(String.format(Locale.US, logFilePattern, 1));
            // 5 * 1024 * 1024 = 5,242,880 bytes; File.length returns 0 for a missing file, so no
            // rotation happens then.
            if(testFile.length() >= (5 * 1024 * 1024)) {
                rotateFiles();
                // The fresh current file starts with the version and device header.
                writeHeader();
            }

            writeCount = 0;
        } else {
            ++writeCount;
        }

        // Log to file
        try {
            // Appending FileWriter creates the file if it is missing; opening and closing it for
            // each line means every line reaches the file before the method returns.
            BufferedWriter bw =
                    new BufferedWriter(new FileWriter(preparedLine, true), 1024);
            // Produces lines shaped as tag[type] timestamp: message.
            String log = tag + "["+type +"] "+ timestampFormat.format(Calendar.getInstance().getTime());
            log += ": ";
            // Redact WebURL's URL
            logLine = redactUrls(logLine);
            log+= logLine;
            bw.write(log);
            bw.newLine();
            bw.close();

            // The remote log receives milliseconds elapsed since the time source's startTime,
            // together with the formatted line.
            if (remoteEnabled || !debugMode) {
                TimeSource ts = Telemetry.getInstance().timeSource;
                long elapsed = System.currentTimeMillis() - ts.startTime;
                ts.remoteLog.append(elapsed, log);
            }
        } catch(Exception e) {}
    }

    /**
     * Shortens each web URL to its first 13 characters, "..." and its last 4; for example, a
     * 30-character match becomes 20 characters (13 + 3 + 4).
     */
    private static String redactUrls(String source) {
        Pattern WEB_URL = Patterns.WEB_URL;


        final Matcher matcher = WEB_URL.matcher(source);
        while (matcher.find()) {
            String match = matcher.group(1); // original URL, will be replaced in source

            String a = matcher.group(1);
            a = a.substring(0, Math.min(13, a.length())) + "...";
            a += matcher.group(1).substring(matcher.group(1).length() - 4);
            // Replaces every occurrence of the match in source, so repeats are shortened together;
            // the matcher keeps scanning the original string, not the edited one.
            source = source.replace(match,a);
        }
        return source;
    }

    /**
     * Builds a multi-attachment send intent addressed to supportEmail, attaching every dump file
     * in the log folder and only the newest crash file. Returns true only when a chooser was
     * actually started.
     */
    public static boolean shareLogs(final Context context, String packageName) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The mailto selector limits the chooser to e-mail apps while the outer intent carries the
        // attachments.
        final Intent selectorIntent =
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail));

        shareIntent.setSelector(selectorIntent);
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { supportEmail });
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "SAFE Android Log");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Please describe the problem here:");

        // Requires logFilePattern to be set; the parent is null when the pattern has no directory
        // part.
        File logFileFolder = new File(logFilePattern).getParentFile();
        if(logFileFolder == null) {
            return false;
        }

        // File.list returns null when the folder is not a directory or cannot be read.
        String[] files = logFileFolder.list();
        String lastCrash = null;

        ArrayList<Uri> fileUris = new ArrayList<Uri>();
        if(files != null) {
            for(String f : files) {
                if(f.startsWith("MobileSecurityCrash")) {
                    // The newest crash file is chosen by comparing names as strings, so this
                    // relies on the names sorting in time order.
                    if(lastCrash == null || lastCrash.compareTo(f) < 0) {
                        lastCrash = f;
                    }
                } else if(f.startsWith("fsdump.%d.dat".split("%")[0])) {
                    File inputFile = new File(logFileFolder, f);
                    // The authority must match a FileProvider declared as the package name plus
                    // ".fileprovider", or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(context, packageName + ".fileprovider", inputFile);
                    fileUris.add(uri);
                }
            }
        }

        if(lastCrash != null) {
            File crashDump = new File(logFileFolder, lastCrash);
            Uri crashUri = FileProvider.getUriForFile(context, packageName + ".fileprovider", crashDump);
            fileUris.add(crashUri);
        }

        // With nothing to attach, no intent is started and the method returns false.
        if(fileUris.size() > 0) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris);

            try {
                context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.report_problem)));
                return true;
            } catch(ActivityNotFoundException e) {}
        }

        return false;
    }

    /**
     * Deletes file 2, then renames file 1 to file 2 (the loop body runs once, for i = 1), so at
     * most one previous file is kept.
     */
    public static void rotateFiles() {
        File dropFile = new File(String.format(Locale.US, logFilePattern, 2));
        if(dropFile.exists()) {
            dropFile.delete();
        }

        for(int i = 1; i > 0; --i) {
            File srcFile = new File(String.format(Locale.US, logFilePattern, i));
            if(!srcFile.exists()) {
                continue;
            }

            // A failed rename leaves file 1 in place and skips the deletion below.
            if(!srcFile.renameTo(new File(String.format(Locale.US, logFilePattern, i + 1)))) {
                continue;
            }

            if(srcFile.exists()) {
                srcFile.delete();
            }
        }
    }

    /**
     * Appends a timestamp, the app and build version, and device details to file 1. Unlike
     * writeLog, it is gated on fileLogging rather than on the tag list.
     */
    synchronized public static void writeHeader() {
        if(!fileLogging || logFilePattern == null) {
            return;
        }

        try {
            BufferedWriter bw =
                    new BufferedWriter(new FileWriter(
                            String.format(Locale.US, logFilePattern, 1), true), 1024);

          bw.write(timestampFormat.format(Calendar.getInstance().getTime()));
          bw.write(": ");
          bw.write("Version: " + PendingRequest.appVersion + " " + PendingRequest.buildVersion);
          bw.newLine();

          bw.write(String.format(Locale.US, "Manufacturer: %s\n", Build.MANUFACTURER));
          bw.write(String.format(Locale.US, "Model: %s\n", Build.MODEL));
          bw.write(String.format(Locale.US, "Brand: %s\n", Build.BRAND));
          bw.write(String.format(Locale.US, "Android version: %s %s %s\n",
              Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL, Build.VERSION.CODENAME));
          bw.write(String.format(Locale.US, "Fingerprint: %s\n", Build.FINGERPRINT));
          bw.write(String.format(Locale.US, "Hardware: %s\n", Build.HARDWARE));
          bw.write(String.format(Locale.US, "ABIs: %s\n", Arrays.toString(Build.SUPPORTED_ABIS)));
          bw.write(String.format(Locale.US, "VM version: %s\n",
              System.getProperty("java.vm.version")));

            bw.close();
        } catch(Exception e) {}
    }
    // Maximum uncompressed size
    private final static int MAX_CHARS = 15 * 1024;

    // In-memory representation
    public LinkedList<Event> events;

    /// The count of characters in the pending request (as JSON or uncompressed GZipped)
    public int charCount;

    /// Whether no more events may be added
    private boolean finished;

    /**
     * Leaves events null, so tryAdd and compress fail until events is assigned.
     */
    public PendingRequest() {
    }

    public PendingRequest(Event initializedEvent) {
        this.events = new LinkedList<Event>();
        // charCount starts at 1 for the "[" and each event adds its UTF-8 length plus 1 for its
        // following "," or "]", matching the JSON array that writeEvents emits.
        this.charCount = 1;

        this.finished = false;

        if(initializedEvent != null) {
            // The first event is always accepted, because tryAdd only rejects oversized additions
            // when the list is non-empty.
            tryAdd(initializedEvent);
        }
    }

    /**
     * Example: with charCount 15000 and a 400-byte event, the total 15401 exceeds MAX_CHARS
     * (15,360), so the event is rejected unless the batch is empty. An oversized single event
     * still starts an empty batch.
     */
    synchronized public boolean tryAdd(Event eventToAdd) {
        if(finished) {
            return false;
        }

        try {
            // The event is measured in UTF-8 bytes, not characters.
            int possibleCount = charCount + eventToAdd.json.toString().getBytes("UTF-8").length + 1;

            if(possibleCount > MAX_CHARS && !events.isEmpty()) {
                return false;
            }

            events.add(eventToAdd);
            charCount = possibleCount;
        } catch(UnsupportedEncodingException e) {
            Logger.error("Upstream.PendingRequest", e.toString());
            Logger.error("Upstream.PendingRequest", Log.getStackTraceString(e));
            return false;
        }

        Logger.debug("Upstream.PendingRequest", String.format(Locale.US, "Pending request now has %d events, (%d characters)",
                events.size(), charCount));

        return true;
    }

    private void writeEvents(GZIPOutputStream gzipOut) throws IOException {
        boolean isFirst = true;
        for(Event event : events) {

            try {
                // Stamps each event at compression time, changing the event's own JSON; events
                // without a "time" object are logged with a warning and written unchanged.
                JSONObject timeData = event.json.getJSONObject("time");
                if (timeData.has("send_timestamp")) {
                    timeData.remove("send_timestamp");
                }
                timeData.put("send_timestamp", System.currentTimeMillis());
            } catch (JSONException e) {
                Logger.warn("Upstream.UpstreamEvent", "Failed to add send_timestamp");
            }

            // Emits "[" before the first event, "," before each later one and "]" after the loop,
            // producing one JSON array.
            gzipOut.write((isFirst ? "[" : ",").getBytes("UTF-8"));
            gzipOut.write(event.json.toString().getBytes("UTF-8"));

            isFirst = false;
        }

        gzipOut.write("]".getBytes("UTF-8"));
    }

    /**
     * Closes the batch to tryAdd without compressing it, which also allows it to be serialized.
     */
    synchronized public void markFinished() {
        finished = true;
    }

    synchronized public byte[] compress() {
        // An empty batch returns null and stays open for more events.
        if (events.size() == 0) {
          return null;
        }
        // Seals the batch before producing bytes, so no event can join after its payload is taken;
        // this stays set even if compression fails and null is returned.
        finished = true;

        // Return GZipped JSON
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        GZIPOutputStream out = null;
        try {
            byte[] reval = null;
            out = new GZIPOutputStream(byteStream);
            writeEvents(out);
            // finish writes the gzip trailer before the buffer is read; without it the returned
            // data would be incomplete.
            out.finish();
            reval = byteStream.toByteArray();
            return reval;
        } catch(IOException e) {
            Logger.error("Upstream.PendingRequest", e.toString());
            Logger.error("Upstream.PendingRequest", Log.getStackTraceString(e));
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch(IOException e) {
                    Logger.error("Upstream.PendingRequest", e.toString());
                    Logger.error("Upstream.PendingRequest", Log.getStackTraceString(e));
                }
            }
        }

        return null;
    }

    /**
     * Layout version 2 is a long 2, an int charCount, an int event count, then each event as an
     * int length followed by its UTF-8 JSON bytes.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Refusing open batches ensures a persisted request is never one that could still grow.
        if (!finished) {
            throw new IOException("Cannot serialize an unfinished request.");
        }

        out.writeLong(2L);
        out.writeInt(charCount);

        out.writeInt(events.size());
        for (Event event : events) {
            byte[] content = event.json.toString().getBytes("UTF-8");
            out.writeInt(content.length);
            out.write(content);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException {
        final long version = in.readLong();
        // Version 1 holds an ignored int, charCount, and a length-prefixed gzipped JSON array that
        // is decompressed and parsed back into events.
        if (version == 1) {
            in.readInt();
            charCount = in.readInt();

            byte[] compressed = new byte[in.readInt()];
            in.readFully(compressed, 0, compressed.length);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(compressed);
            GZIPInputStream gzipIn = new GZIPInputStream(byteIn);

            byte[] decompressBuffer = new byte[MAX_CHARS];
            ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
            int rc;
            // Reads in MAX_CHARS-sized chunks until end of stream; the output stream grows as
            // needed, so larger payloads are still read whole.
            while ((rc = gzipIn.read(decompressBuffer, 0, MAX_CHARS)) != -1) {
                decompressed.write(decompressBuffer, 0, rc);
            }
            gzipIn.close();
            byte[] finalDecompressBuffer = decompressed.toByteArray();

            String eventsString = new String(finalDecompressBuffer, "UTF-8");
            this.events = new LinkedList<>();
            try {
                // This local shadows the field; this.events is the list being filled.
                JSONArray events = new JSONArray(eventsString);
                for(int i = 0; i < events.length(); i++) {
                    this.events.add(new Event(events.getJSONObject(i)));
                }
            } catch(JSONException e) {
                throw new IOException("Failed to parse JSON events from old content.");
            }
        } else if (version == 2) {
            charCount = in.readInt();
            int eventCount = in.readInt();
            events = new LinkedList<>();
            for (int i = 0; i < eventCount; i++) {
                int eventSize = in.readInt();
                byte[] eventBuffer = new byte[eventSize];
                in.readFully(eventBuffer, 0, eventSize);
                String eventJson = new String(eventBuffer, "UTF-8");
                try {
                    JSONObject event = new JSONObject(eventJson);
                    events.add(new Event(event));
                } catch (JSONException e) {
                    throw new IOException("Failed to parse JSON events.");
                }
            }
        } else {
            // Any version other than 1 or 2 is rejected.
            throw new IOException("Unexpected version '" + version + "'.");
        }
    }
}
