/*
 * At process start, stores itself and a main-thread Handler in static fields, creates the shared
 * database helper, loads the VLC native libraries and records the version code in app settings.
 * getInstance and getMainHandler simply return those fields, so they give null before onCreate.
 * The Companion accessors throw UninitializedPropertyAccessException in that case instead.
 */
package com.quadelix.lplayer;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.files2.AppSettings;
import app.media.DataBaseHelper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.videolan.libvlc.LibVLC;

public final class App extends Application {
    /**
     * volatile makes the instance written in onCreate visible to reads on any thread.
     */
    private static volatile App instance;
    private static Handler mainHandler;
    public static final Companion Companion = new Companion(null);

    public static final Handler getMainHandler() {
        return mainHandler;
    }

    public static final App getInstance() {
        return instance;
    }

    /**
     * This returns the application's base context rather than the Application object itself.
     */
    public static final Context getContext() {
        return Companion.getContext();
    }

    public static final Handler getHandler() {
        return Companion.getHandler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance and handler are set first, so the code below and anything it starts can
        // already use getContext and getHandler.
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        DataBaseHelper.instance = new DataBaseHelper(this);
        // The native libraries are loaded once per process, before any player is created.
        LibVLC.loadLibraries();
        AppSettings settings = AppSettings.INSTANCE;
        // The setting is written only when the stored version code differs from the built-in one.
        if (60000466 != settings.getVersionCode()) {
            settings.setVersionCode(60000466);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Context getContext() {
            Application app = App.getInstance();
            if (app == null) {
                Intrinsics.throwUninitializedPropertyAccessException("instance");
            }

            // The base context is taken from the Application, which is why this needs onCreate to
            // have run.
            Context baseContext = app.getBaseContext();
            Intrinsics.checkNotNullExpressionValue(baseContext, "instance.baseContext");
            return baseContext;
        }

        public final Handler getHandler() {
            Handler handler = App.getMainHandler();
            if (handler == null) {
                Intrinsics.throwUninitializedPropertyAccessException("handler");
            }

            return handler;
        }
    }
}
