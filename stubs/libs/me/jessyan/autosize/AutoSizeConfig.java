// Stand-in for AndroidAutoSize (me.jessyan.autosize): the app-wide screen adaptation settings.
package me.jessyan.autosize;

import me.jessyan.autosize.unit.UnitsManager;

/**
 * Only the units manager; the library's AutoSizeConfig also keeps design sizes.
 */
public final class AutoSizeConfig {

    private static volatile AutoSizeConfig instance;
    private final UnitsManager unitsManager = new UnitsManager();

    private AutoSizeConfig() {
    }

    public static AutoSizeConfig getInstance() {
        if (instance == null) {
            synchronized (AutoSizeConfig.class) {
                if (instance == null) {
                    instance = new AutoSizeConfig();
                }
            }
        }
        return instance;
    }

    public UnitsManager getUnitsManager() {
        return unitsManager;
    }
}
