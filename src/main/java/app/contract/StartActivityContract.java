/*
 * Passes a finished activity's result code and data intent through unchanged, wrapped together in
 * one ActivityResult; the Companion holds no state.
 */
package app.contract;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Wraps the result code and data of a finished activity.
 */
public final class StartActivityContract extends ResultContract<ActivityResult> {
    public static final Companion Companion = new Companion(null);

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() { }
    }
}
