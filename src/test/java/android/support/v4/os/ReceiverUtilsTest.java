/*
 * Checks two helpers of ResultReceiver.ReceiverUtils under Robolectric: the parcel writers for
 * boxed values, and the locale tag built from a context's configuration.
 */
package android.support.v4.os;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReceiverUtilsTest {
    private static final ResultReceiver.ReceiverUtils.Companion UTILS = ResultReceiver.ReceiverUtils.Companion;

    @Test
    public void objectWritersTagTheirOwnFieldId() {
        Parcel parcel = Parcel.obtain();
        UTILS.writeBooleanObject(parcel, 7, true, false);
        UTILS.writeLongObject(parcel, 9, 5L, false);
        UTILS.writeDoubleObject(parcel, 11, 2.5, false);
        // Rewinds so that the reads start at the first header.
        parcel.setDataPosition(0);
        // Each value is preceded by a header int that holds the field id in the low 16 bits and
        // the payload size in the high 16 bits. For the boolean this is 7 | (4 << 16) = 262151,
        // followed by a 4-byte int 1.
        assertEquals(7 | (4 << 16), parcel.readInt());
        assertEquals(1, parcel.readInt());
        assertEquals(9 | (8 << 16), parcel.readInt());
        assertEquals(5L, parcel.readLong());
        assertEquals(11 | (8 << 16), parcel.readInt());
        assertEquals(2.5, parcel.readDouble(), 0);
        parcel.recycle();
    }

    @Test
    public void localeTagKeepsWellFormedPartsOnly() {
        assertEquals("en-GB", tagFor(new Locale("en", "gb")));
        // A lower-case country comes back upper-cased and a numeric region such as 419 is kept.
        // The three-letter region XYZ is dropped, which leaves only the language.
        assertEquals("es-419", tagFor(new Locale("es", "419")));
        assertEquals("en-US", tagFor(new Locale("english", "US")));
        assertEquals("de", tagFor(new Locale("de", "XYZ")));
    }

    private static String tagFor(Locale locale) {
        Configuration configuration = new Configuration();
        configuration.setLocale(locale);
        return UTILS.getLocaleTag(RuntimeEnvironment.getApplication().createConfigurationContext(configuration));
    }
}
