package app.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PermissionsResultContractTest {
    @Test
    public void mapsEachPermissionToItsGrant() {
        Intent data = new Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS",
                        new String[] {"a", "b"})
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
                        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Map<String, Boolean> result = new PermissionsResultContract().parseResult(Activity.RESULT_OK, data);
        assertEquals(Boolean.TRUE, result.get("a"));
        assertEquals(Boolean.FALSE, result.get("b"));
        assertTrue(new PermissionsResultContract().parseResult(Activity.RESULT_CANCELED, data).isEmpty());
    }
}
