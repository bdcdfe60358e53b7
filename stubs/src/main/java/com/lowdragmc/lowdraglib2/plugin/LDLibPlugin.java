// Stand-in for LDLib2 (plugin marker): only what this mod calls.
package com.lowdragmc.lowdraglib2.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LDLibPlugin {
}
