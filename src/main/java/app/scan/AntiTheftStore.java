package app.scan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Cipher secured persistence layer for the legacy anti-theft settings.
 *
 */
final class AntiTheftStore extends AbstractDbStore {

  /* member fields */

  /** Set of all permissible values of the enabled_commands field. */
  final EnumSet<CommandFlag> commandSet = EnumSet.allOf(CommandFlag.class);

  /** Cipher instance to secure sensitive data in the store. */
  final Cipher2 keyStore = DeviceCipher.getInstance(MobileSecurityApplication.getInstance());

  /** Local copy of the database handle for internal use. */
  SQLiteDatabase database;

  /* inner classes */

  /**
   * Anti-Theft settings fields.
   */
  enum LegacySetting {
    /**
     * Settings row identifier, integer primary key.
     **/
    SETTINGS_ROW_ID("settings_row_id", "c0"),

    /**
     * Whether phone wipe is enabled, integer.
     **/
    ENABLE_PHONE_WIPE("enable_phone_wipe", "c1"),

    /**
     * Alert number, stored encrypted as text.
     **/
    SMS_ALERT_NUMBER("sms_alert_number", "c2"),

    /**
     * Whether remote anti-theft is enabled.
     **/
    ENABLE_REMOTE_ANTITHEFT("enable_remote_antitheft", "c3"),

    /**
     * Previous IMSI, stored encrypted as text.
     **/
    PREVIOUS_IMSI("previous_imsi", "c4"),

    /**
     * Whether the user has reacted to the device admin activation prompt.
     **/
    DEVICE_ADMIN_ACTIVATION_REACTED("device_admin_activation_reacted", "c5"),

    /**
     * Bitmask of all anti-theft commands that the user has enabled.
     */
    USER_ENABLED_COMMANDS("", "c6");

    /** Columns whose values are stored encrypted. */
    public static final Set<String> textColumns = new HashSet<String>() {
      {
        // Only these two columns are passed through the cipher when the cursor is wrapped. Any
        // other column is read as stored.
        add(SMS_ALERT_NUMBER.column);
        add(PREVIOUS_IMSI.column);
      }
    };

    /** Legacy name of the column, used when migrating old data. */
    private final String columnName;

    /** Name of the column in the database. */
    final String column;

    /**
     * Constructor to safely create an enum of this type.
     *
     * @param s
     *          Legacy name of the column.
     * @param c
     *          Name of the column in the database.
     */
    LegacySetting(String s, String c) {
      columnName = s;
      column = c;
    }
  }

  /**
   * Bit masks for anti-theft commands stored in the "user_enabled_commands" - field.
   */
  enum CommandFlag {
    /** The locate command. **/
    COMMAND_LOCATE(1),

    /** The alarm command. **/
    COMMAND_ALARM(2),

    /** The lock command. **/
    COMMAND_LOCK(4),

    /** The wipe command. **/
    COMMAND_WIPE(8);

    /**
     * Value of the bitmask. Only one bit is set in a given anti-theft command bitmask.
     */
    int bit;

    /**
     * Constructor for the bitmask options
     *
     * @param code
     *          The bit mask value wanted to set/get.
     */
    CommandFlag(int code) {
      // Each flag holds a single bit, so OR-ing every flag gives 1|2|4|8 = 15.
      this.bit = code;
    }
  }

  /* methods */

  public AntiTheftStore() {
  }

  /**
   * The database is opened lazily: SQLiteOpenHelper creates or upgrades it on the first
   * getReadableDatabase call.
   */
  @Override
  public void createDatabase() {
    Context context = MobileSecurityApplication.getInstance();
    databaseHelper = new DbHelper(context);
  }

  /**
   * After close, databaseHelper is null, so the query methods return null and the getters return false,
   * null or an empty set.
   */
  synchronized public void close() {
    if (databaseHelper != null) {
      databaseHelper.close();
      databaseHelper = null;
    }
    reset();
  }

  /**
   * Returns the commands that are currently enabled.
   *
   * @return EnumSet of anti-theft commands that are enabled.
   */
  synchronized EnumSet<CommandFlag> getEnabledCommands() {
    EnumSet<CommandFlag> commands = EnumSet.noneOf(CommandFlag.class);

    Cursor c = queryRow(LegacySetting.USER_ENABLED_COMMANDS);
    if (c != null) {
      // Column 0 is the only column, because queryRow asks for a single column.
      int bitmask = c.getInt(0);
      // Add all the enabled commands to the enumset
      for (CommandFlag cf : commandSet) {
        // With a stored mask of 5 (1|4), this gives LOCATE and LOCK.
        if ((bitmask & cf.bit) > 0) {
          commands.add(cf);
        }
      }
      c.close();
    }
    return commands;
  }

  /**
   * Getter for the persisted remote anti-theft status.
   * 
   * @return true, if remote antitheft is enabled.
   */
  public synchronized boolean isRemoteAntitheftEnabled() {
    return readFlag(LegacySetting.ENABLE_REMOTE_ANTITHEFT);
  }

  /**
   * Returns null when the store is closed, the table is empty or the column is absent. The value
   * comes back through the decrypting cursor wrapper.
   */
  public synchronized String getPreviousImsi() {
    String imsi = null;
    Cursor c = queryAllRows();
    if (c != null) {
      int col = c.getColumnIndex(LegacySetting.PREVIOUS_IMSI.column);
      if (col != -1) {
        imsi = c.getString(col);
        LegacySetting setting = LegacySetting.PREVIOUS_IMSI;
      }
      c.close();
    }

    return imsi;
  }

  /**
   * Fetches the value of a boolean flag from the database row.
   * 
   * @param setting
   *          Field to read.
   * @return Contents of the flag.
   */
  private synchronized boolean readFlag(LegacySetting setting) {
    boolean value = false;
    Cursor c = queryAllRows();
    if (c != null) {
      int col = c.getColumnIndex(setting.column);
      // A missing column or a 0 value both read as false.
      if (col != -1 && c.getInt(col) != 0) {
        value = true;
      }
      c.close();
    }
    return value;
  }

  /**
   * Queries the anti-theft settings table for column. Returns a cursor object to the only row in
   * table.
   *
   * @param setting
   *          Column/key to query.
   * @return Cursor or null.
   */
  synchronized private Cursor queryRow(LegacySetting setting) {
    Cursor wrapped = null;
    if (databaseHelper == null) {
      return null;
    }

    Cursor c = null;
    try {
      // While onUpgrade is running, the database handed to it is used. Calling getReadableDatabase
      // from inside onUpgrade would re-enter the open helper.
      SQLiteDatabase db = (database != null) ? database : databaseHelper.getReadableDatabase();
      c = db.query("antitheft", new String[] { setting.column }, null, null, null, null, null);
      wrapped = DbUtils.wrapCursor(keyStore, c, LegacySetting.textColumns);
      // An empty table yields null rather than a cursor with no rows, so callers only check for
      // null.
      if (!wrapped.moveToFirst()) {
        wrapped.close();
        wrapped = null;
      }
    } catch (SQLException se) {
      wrapped = null;
    } finally {
      // Closes the raw cursor once the wrapper has been built. The wrapper must therefore hold its
      // own copy of the data.
      if (c != null) {
        c.close();
      }
    }
    return wrapped;
  }

  /**
   * Queries the anti-theft settings for data in all the possible column.
   * 
   * @return Cursor/null.
   */
  private Cursor queryAllRows() {
    Cursor wrapped = null;
    if (databaseHelper == null) {
      return null;
    }

    Cursor cursor = null;
    try {
      SQLiteDatabase db = (database != null) ? database : databaseHelper.getReadableDatabase();
      cursor = db.query("antitheft", null, null, null, null, null, null);
      wrapped = DbUtils.wrapCursor(keyStore, cursor, LegacySetting.textColumns);
      if (!wrapped.moveToFirst()) {
        wrapped.close();
        wrapped = null;
      }
    } catch (SQLiteFullException sse) {
      wrapped = null;
    } catch (SQLiteDiskIOException iae) {
      wrapped = null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return wrapped;
  }

  final class DbHelper extends SQLiteOpenHelper {
    DbHelper(Context context) {
      // Opening with this version makes onUpgrade run for any database stored with a lower
      // version.
      super(context, "AntiTheftSettings.db", null, 99999999);
    }

    private void createTable(SQLiteDatabase db, boolean shouldInitialize) {
      db.execSQL(new StringBuilder()
          .append("CREATE TABLE IF NOT EXISTS antitheft (")
          .append(LegacySetting.SETTINGS_ROW_ID.column).append(" INTEGER PRIMARY KEY ASC,")
          .append(LegacySetting.ENABLE_PHONE_WIPE.column).append(" INTEGER NOT NULL,")
          .append(LegacySetting.SMS_ALERT_NUMBER.column).append(" TEXT,")
          .append(LegacySetting.ENABLE_REMOTE_ANTITHEFT.column).append(" TEXT,")
          .append(LegacySetting.PREVIOUS_IMSI.column).append(" TEXT,")
          .append(LegacySetting.DEVICE_ADMIN_ACTIVATION_REACTED.column).append(" INTEGER NOT NULL,")
          .append(LegacySetting.USER_ENABLED_COMMANDS.column).append(" INTEGER);")
          .toString());

      if (shouldInitialize) {
        ContentValues cv = new ContentValues();
        // The table always has a single row with id 1. All reads take the first row.
        cv.put(LegacySetting.SETTINGS_ROW_ID.column, Long.valueOf(1L));
        cv.put(LegacySetting.ENABLE_PHONE_WIPE.column, Integer.valueOf(0));
        cv.put(LegacySetting.SMS_ALERT_NUMBER.column, (String) null);
        // A Boolean is stored in a TEXT column. readFlag reads it with getInt, where a nonzero
        // value counts as enabled.
        cv.put(LegacySetting.ENABLE_REMOTE_ANTITHEFT.column, Boolean.TRUE);
        cv.put(LegacySetting.DEVICE_ADMIN_ACTIVATION_REACTED.column, Boolean.FALSE);
        int bitFlag = 0;
        for (CommandFlag cf : commandSet) {
          bitFlag = bitFlag | cf.bit;
        }
        cv.put(LegacySetting.USER_ENABLED_COMMANDS.column, bitFlag);
        String imsi = DeviceIdProvider2.getDeviceId(MobileSecurityApplication.getInstance());
        cv.put(LegacySetting.PREVIOUS_IMSI.column, keyStore.encryptString(imsi));
        // A failed insert throws, so onCreate fails rather than leaving an empty table behind.
        if (db.insert("antitheft", (String) null, cv) == -1L) {
          throw new SQLiteException();
        }
      }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      createTable(db, true);
      if (callback != null) {
        callback.onDatabaseCreated(db);
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Exposes the upgrading database to the query helpers. The finally block clears it again,
      // even when the upgrade fails.
      database = db;
      try {
        // The old data is kept under a backup name so the table can be rebuilt with the current
        // columns and then copied back.
        db.execSQL("ALTER TABLE antitheft RENAME TO backup_antitheft");
        createTable(db, false);

        // Below this version the columns had their legacy names. The map sends each legacy name to
        // its current column, and the text columns go through the cipher.
        if (oldVersion < 9000000) {
          Map<String, String> encrypted = new HashMap<String, String>();
          encrypted.put(LegacySetting.SETTINGS_ROW_ID.columnName, LegacySetting.SETTINGS_ROW_ID.column);
          encrypted.put(LegacySetting.DEVICE_ADMIN_ACTIVATION_REACTED.columnName,
              LegacySetting.DEVICE_ADMIN_ACTIVATION_REACTED.column);
          encrypted.put(LegacySetting.ENABLE_PHONE_WIPE.columnName, LegacySetting.ENABLE_PHONE_WIPE.column);
          encrypted.put(LegacySetting.ENABLE_REMOTE_ANTITHEFT.columnName,
              LegacySetting.ENABLE_REMOTE_ANTITHEFT.column);
          encrypted.put(LegacySetting.PREVIOUS_IMSI.columnName, LegacySetting.PREVIOUS_IMSI.column);
          encrypted.put(LegacySetting.SMS_ALERT_NUMBER.columnName, LegacySetting.SMS_ALERT_NUMBER.column);
          DbUtils.copyTable(db, "backup_antitheft", "antitheft", encrypted, keyStore,
              LegacySetting.textColumns);
        } else {
          DbUtils.copyTable(db, "backup_antitheft", "antitheft", null, null, null);
        }

        // Stores for versions below this one get every command enabled (mask 15), replacing
        // whatever was copied across.
        if (oldVersion < 15300000) {
          // Enable all commands by default
          ContentValues cv = new ContentValues();
          int bitmask = 0;
          for (CommandFlag cf : commandSet) {
            bitmask = bitmask | cf.bit;
          }
          cv.put(LegacySetting.USER_ENABLED_COMMANDS.column, bitmask);

          db.update("antitheft", cv, null, null);
        }

        // remove authorized_imsi table
        if (oldVersion < 15000001) {
          DbUtils.dropTable(db, "authorized_imsi");
        }

        // The backup is dropped only once the copy has succeeded. An exception before this point
        // leaves it in place.
        DbUtils.dropTable(db, "backup_antitheft");
        if (callback != null) {
          callback.onDatabaseUpgraded(db);
        }

        // Upgrade the AntiTheft preferences store.
        if (oldVersion < 99999999) {
          AntiTheftSettings antiTheft = AntiTheftSettings.getInstance();
          antiTheft.beginBatch();
          try {
            AntiTheftSettings.SettingKey settingKey = AntiTheftSettings.SettingKey.ENABLE_REMOTE_ANTITHEFT;
            boolean value = isRemoteAntitheftEnabled();
            antiTheft.put(settingKey, antiTheft.serializer.serialize(Boolean.valueOf(value), boolean.class));

            int bitmask = 0;
            for (CommandFlag cf : getEnabledCommands()) {
              bitmask = bitmask | cf.bit;
            }
            settingKey = AntiTheftSettings.SettingKey.USER_ENABLED_COMMANDS;
            antiTheft.put(settingKey, antiTheft.serializer.serialize(Integer.valueOf(bitmask), int.class));

            // Move the previous IMSI
            settingKey = AntiTheftSettings.SettingKey.PREVIOUS_IMSI;
            String imsi = getPreviousImsi();
            antiTheft.put(settingKey, imsi);

            antiTheft.commitBatch();
          } catch (Throwable any) {
            antiTheft.rollbackBatch();
            throw any;
          }
        }
      } finally {
        database = null;
      }
    }
  }
}
