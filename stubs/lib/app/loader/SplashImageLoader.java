// Stand-in for the Android browser helper's splash image transfer, only the fields this app sets (the app also
// fills them with other objects, so each is an Object).
package app.loader;

public final class SplashImageLoader {
    public Object task, context, bitmap, authority, session, providerPackage, callback;
}
