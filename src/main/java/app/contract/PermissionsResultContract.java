/*
 * Converts a finished permission request's result code and intent extras into a map from each
 * requested permission name to whether it was granted. It returns an empty map whenever the result
 * is not OK, the intent is null, or either extra array is missing.
 */
package app.contract;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Turns the result of a permission request into a map from each permission to whether it was granted.
 */
public final class PermissionsResultContract extends ResultContract<Map<String, Boolean>> {
    public static final Companion Companion = new Companion(null);

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }

        if (intent == null) {
            return MapsKt.emptyMap();
        }

        String[] permissions = intent
                .getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent
                .getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null || permissions == null) {
            return MapsKt.emptyMap();
        }

        int size = grantResults.length;
        Collection<Boolean> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // A grant code becomes true only when it equals PERMISSION_GRANTED, so any other
            // value, such as a denial, is stored as false.
            result.add(grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        // zip pairs names and flags by position and stops at the shorter list, so [A, B] with
        // [GRANTED, DENIED] gives {A=true, B=false}; if a name repeats, its last flag wins.
        return MapsKt.toMap(CollectionsKt.zip(ArraysKt.toList(permissions), result));
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() { }
    }
}
