// Stand-in for the Android browser helper's splash screen strategy, only the type this app casts to.
package app.splash;

public abstract class SplashStrategy {
}
