package unnamed;

// the settings (nfs10set) and progress (nfs10dat) record stores
public interface Saveable {

    /**
     * Settings and progress are written by separate calls, one store each.
     */
    boolean saveSettings();

    boolean saveProgress();
}
