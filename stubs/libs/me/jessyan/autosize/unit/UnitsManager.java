// Stand-in for AndroidAutoSize (me.jessyan.autosize): which layout units the adaptation covers.
package me.jessyan.autosize.unit;

/** Records which secondary unit (pt, in, mm) layouts are sized in. */
public class UnitsManager {

    private Subunits supportSubunits = Subunits.NONE;

    public Subunits getSupportSubunits() {
        return supportSubunits;
    }

    public void setSupportSubunits(Subunits supportSubunits) {
        this.supportSubunits = supportSubunits;
    }
}
