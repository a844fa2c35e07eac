/*
 * Checks a first start with no reader plugged in. Home shows its default texts and button labels,
 * and the nine category items in the drawer stay hidden before any Read. The database is already
 * loaded, so MG005 exists as a named RANGE.
 */
package com.melmetor.ezutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensOnHomeWithTheDatabaseLoaded() {
        MainActivity activity = AppFixture.start();

        // Before any Read, the device name and sync label show their not-loaded texts.
        assertEquals("model not loaded", AppFixture.text(activity, R.id.text_devicename));
        assertEquals("Config not Synced", AppFixture.text(activity, R.id.txt_incircle));
        assertEquals("Read", AppFixture.text(activity, R.id.btnreadlall));
        assertEquals("Load default", AppFixture.text(activity, R.id.btnloaddefault));
        assertEquals("Reset", AppFixture.text(activity, R.id.btn_resetall));
        assertEquals("Write", AppFixture.text(activity, R.id.btnwriteall));
        Menu drawer = AppFixture.drawer(activity);
        for (int id : new int[]{R.id.nav_general, R.id.nav_i25, R.id.nav_c39, R.id.nav_codebar, R.id.nav_plessey,
                R.id.nav_93128, R.id.nav_upcean, R.id.nav_gs1, R.id.nav_2d}) {
            assertFalse(drawer.findItem(id).isVisible());
        }
        // onCreate ran initdb and initRange, so MG005 is present without any Read.
        AllConfig.ReaderPref volume = AllConfig.getAllConfig().getPref("MG005");
        assertNotNull(volume);
        assertEquals("Beep volume", volume.getPropertyName(0));
        assertEquals(AllConfig.PropertyType.RANGE, volume.propertyTypes.get(0));
    }
}
