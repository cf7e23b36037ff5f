// Stand-in for Firebase's app registry (com.google.firebase.FirebaseApp), only the members this app calls.
package e2;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class g_2 {
    static final LinkedHashMap<String, g_2> apps = new LinkedHashMap<>();

    public final Context a;
    public final String b;
    public final i_2 c;
    boolean deleted;

    g_2(Context context, String name, i_2 options) {
        this.a = context;
        this.b = name;
        this.c = options;
    }

    /** A copy of the apps set up, so a caller may delete while it walks them. */
    public static synchronized List c() {
        return new ArrayList(apps.values());
    }

    public static synchronized g_2 d() {
        g_2 app = apps.get("[DEFAULT]");
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return app;
    }

    /** Sets up the default app with these options. */
    public static synchronized g_2 h(Context context, i_2 options) {
        g_2 app = new g_2(context.getApplicationContext(), "[DEFAULT]", options);
        apps.put(app.b, app);
        return app;
    }

    public void a() {
        if (deleted) {
            throw new IllegalStateException("FirebaseApp was deleted");
        }
    }

    public void b() {
        synchronized (g_2.class) {
            deleted = true;
            apps.remove(b);
        }
    }
}
