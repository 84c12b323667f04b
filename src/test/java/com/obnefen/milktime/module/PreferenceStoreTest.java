/*
 * Checks that a breastfeeding timer start date written through PreferenceStore reads back equal
 * after a save and a fresh read.
 */
package com.obnefen.milktime.module;

import static org.junit.Assert.assertEquals;

import com.obnefen.milktime.model.MilkTimerPref;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void timerDateSurvivesSaveAndRead() {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
        MilkTimerPref pref = store.getMilkTimerPref();
        Date started = new Date(1700000000000L); // whole seconds: the stored text keeps no milliseconds
        pref.setBfTimerDate(started);
        store.saveMilkTimerPref(pref);

        // Date equality compares milliseconds, so a start with a fraction of a second would fail
        // here.
        assertEquals(started, store.getMilkTimerPref().getBfTimerDate());
    }
}
