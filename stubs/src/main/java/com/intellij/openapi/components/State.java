// Stand-in of the IntelliJ Platform's @State (the first storage names the file ServiceContainer saves the state in).
package com.intellij.openapi.components;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface State {
    String name();

    Storage[] storages() default {};
}
