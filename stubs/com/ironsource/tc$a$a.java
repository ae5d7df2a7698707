// Stand-in for an ad SDK class that no registry serves: built around its outer tc$a.
package com.ironsource;

public class tc$a$a {
    public tc$a$a(tc$a outer) {
    }
}
