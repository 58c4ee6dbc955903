package com.bradavik.radiomalayalam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    @Test
    public void favouritesAreKeptAsACommaJoinedList() {
        LocalStore store = new LocalStore(RuntimeEnvironment.getApplication());
        assertFalse(store.checkMyFavs("1"));
        store.storeMyFavs("1", true);
        store.storeMyFavs("12", true);
        store.storeMyFavs("3", true);
        assertEquals("1,12,3", store.getFavs());

        store.storeMyFavs("12", false);
        store.storeMyFavs("4", false);
        assertEquals("1,3", store.getFavs());
        assertTrue(store.checkMyFavs("3"));
        assertFalse(store.checkMyFavs("12"));

        store.storeMyFavs("1", false);
        store.storeMyFavs("3", false);
        assertEquals("", store.getFavs());
        assertFalse(store.checkMyFavs("3"));
    }
}
