package app.insets;

import android.app.Person;
import android.graphics.drawable.Icon;

// The caller of a ringing call, as a Person (API 28).
public abstract class PersonBuilderHelper {

    public static Person.Builder newBuilder() {
        return new Person.Builder();
    }

    public static Person.Builder markImportant(Person.Builder builder) {
        return builder.setImportant(true);
    }

    public static void setIcon(Person.Builder builder, Icon icon) {
        builder.setIcon(icon);
    }
}
