/*
 * Holds a Context and serves three jobs: starting the emoji font load on a background executor,
 * building the TransportComponent graph of providers, and storing or clearing a token in shared
 * preferences. Every method reads appContext, so it must be set through a context constructor. The
 * no-argument constructor leaves it null, and createComponents then throws.
 */
package app.trusted;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.backend.ValueFactory;
import app.browser.TokenBytes;
import app.call.support.ApiClient;
import app.clock.ClockSource;
import app.inject.CachedProvider;
import app.insets.IntentOptionsPair;
import app.loader.SplashImageLoader;
import app.provider.Provider;
import app.runtime.RuntimeModule;
import app.scheduling.UpdateCheckResult;
import app.calls.CallInfo;
import app.store.StoreFactory;
import app.ui.ToolbarColorParams;
import app.transport.RootFactory;
import app.transport.TransportComponent;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TrustedAppBootstrap implements androidx.emoji2.text.j_2 {
    public Context appContext;

    /**
     * Kind 2 keeps the given context as is, while every other kind stores its application context.
     */
    public TrustedAppBootstrap(Context context, int kind) {
        switch (kind) {
            case 1:
                this.appContext = context.getApplicationContext();
                return;
            case 2:
                this.appContext = context;
                return;
            default:
                this.appContext = context.getApplicationContext();
                return;
        }
    }

    @Override // androidx.emoji2.text.j_2
    public void a(ApiClient apiClient) {
        androidx.emoji2.text.a_2 threadFactory = new androidx.emoji2.text.a_2("EmojiCompatInitializer");
        // At most one worker runs the queued tasks. allowCoreThreadTimeOut lets that worker end
        // after 15 seconds idle, so no thread lingers after the load. BackgroundTask kind 1 shuts
        // the pool down on failure.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        threadPoolExecutor.execute(new BackgroundTask(this, apiClient, threadPoolExecutor, 1));
    }

    public TransportComponent createComponents() {
        Context context = this.appContext;
        if (context != null) {
            TransportComponent component = new TransportComponent();
            // The root, registry, store and runtime providers are wrapped with CachedProvider. The
            // context factory and store-name factory stay unwrapped.
            component.rootProvider = CachedProvider.wrap(RootFactory.INSTANCE);
            ValueFactory contextFactory = new ValueFactory(1, context);
            component.contextFactory = contextFactory;
            ValueFactory wrappedFactory = new ValueFactory(0, contextFactory);
            Provider registryProvider = CachedProvider.wrap(new IntentOptionsPair(contextFactory, wrappedFactory, 21));
            component.registryProvider = registryProvider;
            StoreFactory nameFactory = new StoreFactory(contextFactory, 1);
            component.storeNameFactory = nameFactory;
            StoreFactory storeFactory = new StoreFactory(contextFactory, 0);
            Provider storeFactoryProvider = CachedProvider.wrap(storeFactory);
            Provider storeProvider = CachedProvider.wrap(new IntentOptionsPair(component.storeNameFactory, storeFactoryProvider, 3));
            component.storeProvider = storeProvider;
            ClockSource clockSource = new ClockSource();
            // UpdateCheckResult kind 16 joins context, store and clock, and the result is passed
            // to both the runtime module and the CallInfo.
            UpdateCheckResult scheduler = new UpdateCheckResult(component.contextFactory, component.storeProvider, clockSource, 16);
            Provider rootProvider = component.rootProvider;
            Provider registry = component.registryProvider;
            RuntimeModule runtimeModule = new RuntimeModule(rootProvider, registry, scheduler, storeProvider, storeProvider);
            // SplashImageLoader and CallInfo serve here only as holders for the same providers,
            // filled field by field.
            SplashImageLoader loader = new SplashImageLoader();
            loader.context = contextFactory;
            loader.bitmap = registry;
            loader.authority = storeProvider;
            loader.session = scheduler;
            loader.providerPackage = rootProvider;
            loader.callback = storeProvider;
            loader.task = storeProvider;
            CallInfo callInfo = new CallInfo(rootProvider, storeProvider, scheduler, storeProvider);
            // The runtime provider joins the runtime module, loader and CallInfo through
            // UpdateCheckResult kind 14, and is wrapped like the other shared providers.
            component.runtimeProvider = CachedProvider.wrap(new UpdateCheckResult(runtimeModule, loader, callInfo, 14));
            return component;
        }
        // Reached when appContext is null, as after the no-argument constructor.
        throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
    }

    public void saveToken(ToolbarColorParams token) {
        SharedPreferences sharedPreferences = this.appContext.getApplicationContext().getSharedPreferences("com.google.androidbrowserhelper", Context.MODE_PRIVATE);
        // A null token removes the stored entry instead of writing one. apply() saves to disk in
        // the background.
        if (token == null) {
            sharedPreferences.edit().remove("SharedPreferencesTokenStore.TOKEN").apply();
            return;
        }
        // The bytes are copied before encoding, so the encoder works on its own array rather than
        // the token's.
        byte[] bytes = ((TokenBytes) token.contents).bytes;
        // NO_PADDING | NO_WRAP gives one line with no trailing '='.
        sharedPreferences.edit().putString("SharedPreferencesTokenStore.TOKEN", Base64.encodeToString(Arrays.copyOf(bytes, bytes.length), Base64.NO_PADDING | Base64.NO_WRAP)).apply();
    }

    public TrustedAppBootstrap() {
    }
}
