// Stand-in for AndroidAutoSize (me.jessyan.autosize): the secondary layout units that can be adapted besides dp.
package me.jessyan.autosize.unit;

public enum Subunits {
    NONE,
    PT,
    IN,
    MM
}
