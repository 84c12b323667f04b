/*
 * Drives the CSV export screen end to end. The setup saves an app status naming the chosen baby,
 * stores three records (two for that baby and one for another baby), then builds the export
 * screen. range picks a start and an end day through the shared date-and-time picker, presses send
 * and drains the main looper. When the range passes, an encoding dialog tagged "encode" appears
 * and chooseEncoding taps one of its rows, which runs the export. The first test reads the written
 * file back and checks the share intent. The second checks each refusal toast, and that no dialog
 * or intent follows a refusal.
 */
package com.obnefen.milktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obnefen.milktime.activity.CsvExportActivity;
import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.module.PreferenceStore;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class CsvExportTest {
    /**
     * Used for resources, the files directory, the preference store and, through its shadow, the
     * activities the export starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CsvExportActivity screen;

    @Before
    public void babyWithTwoRecordsAndTheExportScreen() {
        AppStatus status = new AppStatus();
        status.setUserId("hana");
        status.setUserName("Hana");
        // The status is saved before the screen is built, and its name is what the CSV's first
        // line carries.
        new PreferenceStore(app).saveAppStatus(status);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The record helper ends every record fifteen minutes after its start, so this feed spans
        // 08:00 to 08:15. The left time of 10 becomes the fourth CSV column.
        MainScreenTest.record(realm, "bf", "hana", 0, new LocalDateTime(2024, 3, 5, 8, 0)).setLeftTime(10);
        MainScreenTest.record(realm, "poo", "hana", 4, new LocalDateTime(2024, 3, 5, 9, 30)).setMemo("おむつ替え \"多め\"");
        // This record belongs to another baby on the same day. The four-line assertion shows the
        // export leaves it out.
        MainScreenTest.record(realm, "other", "ben", 4, new LocalDateTime(2024, 3, 5, 9, 0));
        realm.commitTransaction();
        // setup() runs create, start and resume, so the date fields and send button that range
        // clicks already exist.
        screen = Robolectric.buildActivity(CsvExportActivity.class).setup().get();
    }

    /**
     * Start days are picked at 00:00 and end days at 23:59, both in March. So range(2024, 5, 2024,
     * 5) covers the whole of 5 March 2024.
     */
    private void range(int startYear, int startDay, int endYear, int endDay) {
        screen.findViewById(R.id.startDate).performClick();
        EditorTest.pickDateTime(screen, startYear, Calendar.MARCH, startDay, 0, 0);
        screen.findViewById(R.id.endDate).performClick();
        EditorTest.pickDateTime(screen, endYear, Calendar.MARCH, endDay, 23, 59);
        screen.findViewById(R.id.send_text_view).performClick();
        // Draining the looper lets the validation toast or the encoding dialog appear before the
        // caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void chooseEncoding(int which) {
        // The dialog is found by tag each time. It is absent after a refused range, so this must
        // follow a range that passed.
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("encode");
        ((AlertDialog) picker.getDialog()).getListView().performItemClick(null, which, which);
        // Draining again lets the export run, so the file or the no-data toast exists when the
        // test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportWritesTheBabysRecordsInShiftJisAndOffersTheFileByMail() throws Exception {
        range(2024, 5, 2024, 5);
        chooseEncoding(0);                                        // Shift-JIS
        // The export writes to a fixed path under the app's files directory.
        File csv = new File(app.getFilesDir(), "csv/milktime_csv.csv");
        List<String> lines = Files.readAllLines(csv.toPath(), Charset.forName("Shift_JIS"));
        // The four lines are a header line for the baby, the column titles, then the 08:00 feed
        // and the 09:30 diaper record. The other baby's 09:00 record adds no line.
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("\"Hana\",\"\","));
        assertTrue(lines.get(1).startsWith("\"Start time\",\"End time\",\"Type\","));
        // The end time 08:15 comes from the helper's fifteen-minute span, and "10" is the left
        // time set in the setup.
        assertTrue(lines.get(2).startsWith("\"2024-03-05 08:00\",\"2024-03-05 08:15\",\""
                + app.getString(R.string.kType_BreastFeeding) + "\",\"10\","));
        // The memo is the last field, since it holds no comma. Its inner double quotes are doubled
        // and the whole field is quoted, as CSV escaping requires.
        assertEquals("\"おむつ替え \"\"多め\"\"\"", lines.get(3).substring(lines.get(3).lastIndexOf(',') + 1));

        // The screen starts a chooser, and the real send intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The file is offered through the app's content provider URI, whose path mirrors the
        // file's place under the files directory.
        assertEquals(Uri.parse("content://com.obnefen.milktime.provider/csv/milktime_csv.csv"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void refusesAnEndBeforeTheStartALongRangeAndAnEmptyOne() {
        // An end day before the start day is refused with its own toast.
        range(2024, 6, 2024, 5);
        assertEquals(app.getString(R.string.csvEndDateDateError), ShadowToast.getTextOfLatestToast());
        // From 1 March 2022 to 5 March 2024 is over two years, which the screen refuses as too
        // long. The exact limit is not checked here.
        range(2022, 1, 2024, 5);
        assertEquals(app.getString(R.string.csvMaxDaysError), ShadowToast.getTextOfLatestToast());
        // Neither refused range opened the encoding dialog.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("encode"));

        // 7 to 8 March is a valid range with no records. The dialog still shows, but choosing the
        // second row ends in the no-data toast and starts no activity.
        range(2024, 7, 2024, 8);
        chooseEncoding(1);                                        // UTF-8
        assertEquals(app.getString(R.string.error_noData), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
