// Stand-in for Kotlin's null checks (kotlin.jvm.internal.Intrinsics), only the ones this app calls.
package app.runtime;

public final class IntrinsicsChecks {
    public static void checkParameterNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkExpressionNotNull(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
