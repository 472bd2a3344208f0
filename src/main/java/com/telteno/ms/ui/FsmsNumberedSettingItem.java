/*
 * Settings row that shows an integer at its end, formatted for the current locale. It starts at 0
 * until setItemNumber is called.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Locale;

/**
 * A settings row that shows a count at its end, such as the number of blocked apps.
 */
public class FsmsNumberedSettingItem extends FsmsBasicSettingItem {

    private final TextView numberView;

    public FsmsNumberedSettingItem(Context context) {
        this(context, null);
    }

    public FsmsNumberedSettingItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FsmsNumberedSettingItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        numberView = new TextView(context);
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addEndView(numberView);
        // The row shows "0" until the screen sets the real count.
        setItemNumber(0);
    }

    public void setItemNumber(int number) {
        // Formats with the default locale, so the digits follow the user's locale; for example, 12
        // may appear in a locale's native digits rather than as "12".
        numberView.setText(String.format(Locale.getDefault(), "%d", number));
    }
}
