/*
 * Checks that Gson maps the family-rules JSON onto CosmosMergedValues and back: nested objects,
 * string-keyed maps and range lists are read into fields, the JSON name package lands in
 * packageId, and writing then re-reading gives identical JSON.
 */
package com.telteno.ms.cosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class CosmosMergedValuesTest {

    @Test
    public void theFamilyRulesReadAndWriteInTheirJsonForm() {
        String rules = "{\"common\":{\"applications\":{\"control\":{\"enabled\":true,\"map\":{\"1\":{\"package\":\"com.example.game\",\"allowed\":false}}}},"
                + "\"time\":{\"curfew\":{\"enabled\":true,\"monday\":{\"ranges\":[{\"from\":1320,\"until\":1440}]}},"
                + "\"quota\":{\"enabled\":true,\"sunday\":{\"enabled\":true,\"duration\":90}}},"
                + "\"content\":{\"enabled\":true,\"allowedCategories\":{\"gambling\":false}}}}";
        CosmosMergedValues values = new Gson().fromJson(rules, CosmosMergedValues.class);
        // The app map is keyed by the JSON's string keys, so entry 1 is fetched with the string
        // "1".
        CosmosMergedValues.Common.Applications.Control.ControlApp app = values.common.applications.control.map.get("1");
        assertEquals("com.example.game", app.packageId);
        assertFalse(app.allowed);
        assertEquals(1320, values.common.time.curfew.monday.ranges.get(0).from);
        assertEquals(90, values.common.time.quota.sunday.duration);
        assertFalse(values.common.content.allowedCategories.get("gambling"));

        // written back under the same names
        String written = new Gson().toJson(values);
        // Confirms packageId is written back under the JSON name package, not its Java field name.
        assertTrue(written, written.contains("\"package\":\"com.example.game\""));
        // A second write of the re-read output must match the first exactly, so no field is lost,
        // renamed or reordered across a round trip.
        assertEquals(written, new Gson().toJson(new Gson().fromJson(written, CosmosMergedValues.class)));
    }
}
