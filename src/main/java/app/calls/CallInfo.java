package app.calls;

/**
 * A call: its id, the caller's name, what it says and the caller's face. Callers cast each value;
 * some pass other objects through the same four slots.
 */
public final class CallInfo {
    public final Object id;
    public final Object name;
    public final Object say;
    public final Object face;

    public CallInfo(Object id, Object name, Object say, Object face) {
        this.id = id;
        this.name = name;
        this.say = say;
        this.face = face;
    }
}
