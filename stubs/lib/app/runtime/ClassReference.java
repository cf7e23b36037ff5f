// Stand-in for Kotlin's class reference (kotlin.jvm.internal.ClassReference), only the member this app calls.
package app.runtime;

import app.reflect.KotlinClass;

public final class ClassReference implements KotlinClass {
    public Class<?> jClass;

    public Class<?> getJavaClass() {
        return jClass;
    }
}
