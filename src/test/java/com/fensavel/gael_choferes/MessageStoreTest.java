/*
 * Checks that MessageStore saves what parse takes in, so a second store on the same Context gets
 * it back through restore. It also checks that the board survives a trip into a Parcel and back
 * out. Both tests feed comma-separated lines whose text fields are quoted.
 */
package com.fensavel.gael_choferes;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    @Test
    public void parseKeepsNewNoticesAndDropsDeletedOnes() {
        Context context = RuntimeEnvironment.getApplication();
        MessageStore store = new MessageStore(context);
        // Two notices, ids 3 and 6, each with a quoted title and text.
        store.parse("5,3,\"Aviso\",\"Texto uno\",0,6,3,\"Otro\",\"Texto dos\",0");
        store.parse("5,0");

        MessageStore restored = new MessageStore(context);
        // After the second line the first notice is 6, so notice 3 is gone before restore reads
        // the saved board.
        assertEquals(6, store.getId(0));
        restored.restore();
        assertEquals(1, restored.size());
        assertEquals(6, restored.getId(0));
        assertEquals("Otro", restored.getTitle(0));
        assertEquals("Texto dos", restored.getMessage(0));
    }

    @Test
    public void aTitleThatEndsInQuotesComesBackWholeFromTheSavedBoardAndFromAParcel() {
        Context context = RuntimeEnvironment.getApplication();
        MessageStore store = new MessageStore(context);
        // The title's own closing quote sits right before the field's, so a reader must not end
        // the field at the first quote it meets.
        store.parse("5,3,\"Corte \"Mitre\"\",\"Texto\",0");
        MessageStore restored = new MessageStore(context);
        restored.restore();
        assertEquals("Corte \"Mitre\"", restored.getTitle(0));

        Bundle out = new Bundle();
        out.putParcelable("board", restored);
        Parcel parcel = Parcel.obtain();
        out.writeToParcel(parcel, 0);
        // Rewinds the parcel; otherwise reading would start where the last write ended.
        parcel.setDataPosition(0);
        // The class loader lets the Bundle find MessageStore's Parcelable creator.
        Bundle in = parcel.readBundle(MessageStore.class.getClassLoader());
        MessageStore copy = in.getParcelable("board");
        assertEquals(1, copy.size());
        assertEquals("Corte \"Mitre\"", copy.getTitle(0));
        parcel.recycle();
    }
}
