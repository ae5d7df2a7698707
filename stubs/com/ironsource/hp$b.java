// Stand-in for an ad SDK class that no registry serves: built from a flag that it does not use.
package com.ironsource;

public class hp$b {
    public hp$b(boolean flag) {
    }
}
