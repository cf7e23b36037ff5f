// Stand-in for Kotlin's KClass, only what this app uses: its type.
package app.reflect;

public interface KotlinClass {
}
