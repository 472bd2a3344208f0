package app.scan;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * Anti-Theft configuration.
 *
 */
public final class AntiTheftSettings extends SettingsBase<AntiTheftSettings.SettingKey> {
  private static AntiTheftSettings instance;
  private static final EnumSet<Command> allCommands = EnumSet.allOf(Command.class);

  /**
   * Returns the one and only instance of the settings.
   * 
   * @return the instance
   */
  public synchronized static AntiTheftSettings getInstance() {
    // On first access, an existing legacy database is opened once, which runs its onUpgrade
    // migration into this store, and is then deleted. The migration therefore happens only once
    // per process start that still finds the file.
    if (instance == null) {
      instance = new AntiTheftSettings();
      if (Arrays.asList(MobileSecurityApplication.getInstance().databaseList()).contains("AntiTheftSettings.db")) {
        AntiTheftStore old = new AntiTheftStore();
        old.isRemoteAntitheftEnabled();
        old.close();
        MobileSecurityApplication.getInstance().deleteDatabase("AntiTheftSettings.db");
      }
    }

    return instance;
  }

  private AntiTheftSettings() {
    super(MobileSecurityApplication.getInstance(), "aa266420-c24f-4882-8ac8-34ea01a8d59b",
        new HashMap<SettingKey, Object>() {
          {
            put(SettingKey.ENABLE_REMOTE_ANTITHEFT, Boolean.TRUE);
            // The default enables every command, except LOCATE when the location permission was
            // skipped. For example, that gives a mask of 2|4|8 = 14 instead of 15.
            EnumSet<Command> commands = allCommands.clone();
            MobileSecurityApplication.getInstance();
            if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.LOCATION_PERMISSION_SKIPPED)) {
              commands.remove(Command.COMMAND_LOCATE);
            }
            MobileSecurityApplication.getInstance();
            put(SettingKey.USER_ENABLED_COMMANDS, commandsToBits(commands));
          }
        });

    // Registers every key with the base class, including DEVICE_ADMIN_ACTIVATION_REACTED, even
    // though it has no default here.
    registerKeys(SettingKey.values());
  }

  /**
   * Returns the commands that are currently enabled.
   *
   * @return EnumSet of anti-theft commands that are enabled.
   */
  public synchronized EnumSet<Command> getEnabledCommands() {
    EnumSet<Command> commands = EnumSet.noneOf(Command.class);

    // Add all the enabled commands to the enumset
    int bitmask = getNumber(SettingKey.USER_ENABLED_COMMANDS).intValue();
    for (Command c : allCommands) {
      if ((bitmask & c.bit) > 0) {
        commands.add(c);
      }
    }
    return commands;
  }

  /**
   * Enables or disables the given commands.
   * 
   * @param commands
   *          The commands to enable or disable.
   * @param enabled
   *          <code>true</code> to enable the commands
   */
  public synchronized void setCommandEnabled(EnumSet<Command> commands, boolean enabled) {
    EnumSet<Command> enabledCommands = getEnabledCommands();
    for (Command c : commands) {
      if (enabled) {
        enabledCommands.add(c);
      } else {
        enabledCommands.remove(c);
      }
    }

    int bitmask = commandsToBits(enabledCommands);
    put(SettingKey.USER_ENABLED_COMMANDS, serializer.serialize(Integer.valueOf(bitmask), int.class));
  }

  /**
   * An empty set gives 0. For LOCATE and WIPE the result is 1|8 = 9.
   */
  static int commandsToBits(EnumSet<Command> commands) {
    int bitflag = 0;
    for (Command c : commands) {
      bitflag = bitflag | c.bit;
    }

    return bitflag;
  }

  /**
   * Returns the persisted remote anti-theft status.
   * 
   * @return true, if remote antitheft is enabled.
   */

  public synchronized boolean isRemoteAntitheftEnabled() {
    return getBoolean(SettingKey.ENABLE_REMOTE_ANTITHEFT);
  }

  /**
   * Returns the persisted previous IMSI.
   * 
   * @return the previous IMSI
   */
  public synchronized String getPreviousImsi() {
    return getString(SettingKey.PREVIOUS_IMSI);
  }

  /**
   * Sets the previous imsi as persisted.
   * 
   * @param s
   *          the IMSI.
   */
  public synchronized void setPreviousImsi(String s) {
    put(SettingKey.PREVIOUS_IMSI, s);
  }

  /**
   * Anti-Theft settings fields.
   */
  public enum SettingKey implements ValueProvider {
    /**
     * Whether remote anti-theft is enabled.
     **/
    ENABLE_REMOTE_ANTITHEFT(1),

    /**
     * Previous IMSI.
     **/
    PREVIOUS_IMSI(2),

    /**
     * Whether the user has reacted to the device admin activation prompt.
     */
    DEVICE_ADMIN_ACTIVATION_REACTED(3),

    /**
     * Bitmask of all anti-theft commands that the user has enabled.
     */
    USER_ENABLED_COMMANDS(4);

    private final int bit;

    private SettingKey(int bit) {
      this.bit = bit;
    }

    @Override
    public int getCode() {
      return bit;
    }
  }

  /**
   * Bit masks for anti-theft commands stored in the "user_enabled_commands" - field.
   */
  public enum Command {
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
     *          The bit mask.
     */
    private Command(int code) {
      this.bit = code;
    }
  }

}
