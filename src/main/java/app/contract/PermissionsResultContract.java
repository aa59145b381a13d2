package app.contract;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import collections.ArrayUtils;
import collections.CollectionUtils;
import collections.MapUtils;

import jvm.ConstructorMarker;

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
            return MapUtils.emptyMap();
        }

        if (intent == null) {
            return MapUtils.emptyMap();
        }

        String[] permissions = intent
                .getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent
                .getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null || permissions == null) {
            return MapUtils.emptyMap();
        }

        int size = grantResults.length;
        Collection<Boolean> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            result.add(grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        return MapUtils.toMap(CollectionUtils.zip(ArrayUtils.toList(permissions), result));
    }

    public static final class Companion {
        public Companion(ConstructorMarker marker) {
            this();
        }

        private Companion() { }
    }
}
