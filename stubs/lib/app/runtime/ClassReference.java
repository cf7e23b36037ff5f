// Stand-in for Kotlin's class reference (kotlin.jvm.internal.ClassReference), only the member this app calls.
package app.runtime;

import app.reflect.KotlinClass;

public final class ClassReference implements KotlinClass {
    public final Class<?> jClass;

    public ClassReference(Class<?> jClass) {
        this.jClass = jClass;
    }

    public Class<?> getJavaClass() {
        return jClass;
    }
}
