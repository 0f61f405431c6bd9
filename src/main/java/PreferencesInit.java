import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Keeps the saved default settings and the window size in the user's preferences. Every value is
 * stored as text under its key; toggles are stored by the id of the selected button.
 */
public class PreferencesInit {
    /**
     * The factory defaults, in the order of dataModel's settings. The window size (WIDTH, HEIGHT)
     * is kept apart, by the interface settings.
     */
    public static final Map<String, String> FACTORY_DEFAULTS = new LinkedHashMap<>();
    static {
        FACTORY_DEFAULTS.put("DDBYPASS", "false");
        FACTORY_DEFAULTS.put("DDTOGGLE", "tglbDDAuto");
        FACTORY_DEFAULTS.put("BGTOGGLE", "tglbBGAuto");
        FACTORY_DEFAULTS.put("PTHRESH", "30");
        FACTORY_DEFAULTS.put("PROTI", "-45");
        FACTORY_DEFAULTS.put("PROTF", "45");
        FACTORY_DEFAULTS.put("PPAD", "10");
        FACTORY_DEFAULTS.put("DTHRESH", "30");
        FACTORY_DEFAULTS.put("DTOL", "10");
        FACTORY_DEFAULTS.put("DMIN", "50");
        FACTORY_DEFAULTS.put("DMAX", "10000");
        FACTORY_DEFAULTS.put("OCORENAME", "true");
        FACTORY_DEFAULTS.put("OINCPREFIX", "false");
        FACTORY_DEFAULTS.put("OINCCORE", "true");
        FACTORY_DEFAULTS.put("OINCSUFFIX", "false");
        FACTORY_DEFAULTS.put("OPREFIX", "");
        FACTORY_DEFAULTS.put("OCORE", "stamp");
        FACTORY_DEFAULTS.put("OSUFFIX", "");
        FACTORY_DEFAULTS.put("OSEP1", "_");
        FACTORY_DEFAULTS.put("OSEP2", "_");
        FACTORY_DEFAULTS.put("OFILEFORMAT", "JPG");
        FACTORY_DEFAULTS.put("ORESIZEOPT", "None");
        FACTORY_DEFAULTS.put("ORESIZESIZE", "1000");
        FACTORY_DEFAULTS.put("OOVERWRITE", "false");
        FACTORY_DEFAULTS.put("OOUTPUT", "false");
        FACTORY_DEFAULTS.put("OOUTPUTLOC", "");
    }

    private final Preferences prefs = Preferences.userNodeForPackage(PreferencesInit.class);

    /**
     * Stores the factory default of every key that has no saved value yet; saved values stay.
     */
    public void setInitialPrefs() {
        for (Map.Entry<String, String> entry : FACTORY_DEFAULTS.entrySet()) {
            if (prefs.get(entry.getKey(), null) == null) {
                prefs.put(entry.getKey(), entry.getValue());
            }
        }
        flush();
    }

    /**
     * Replaces every saved value with its factory default.
     */
    public void resetPrefs() {
        FACTORY_DEFAULTS.forEach(prefs::put);
        flush();
    }

    public String lookupPrefString(String key, String defaultValue) {
        return prefs.get(key, defaultValue);
    }

    /**
     * The saved value of the key, or its factory default.
     */
    public String lookupPref(String key) {
        return prefs.get(key, FACTORY_DEFAULTS.get(key));
    }

    public void storePref(String key, String value) {
        prefs.put(key, value == null ? "" : value);
        flush();
    }

    private void flush() {
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }
}
