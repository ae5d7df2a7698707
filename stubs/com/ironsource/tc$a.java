// Stand-in for an ad SDK class that no registry serves: the outer object of tc$a$a.
package com.ironsource;

public class tc$a {
}
