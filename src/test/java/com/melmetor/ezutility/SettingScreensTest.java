/*
 * Drives the settings screens after a Read from StandInReader. It checks what a category's table
 * shows, how spinner choices change AllConfig and reach the reader on Write, and how hex text
 * values are captioned.
 */
package com.melmetor.ezutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melmetor.ezutility.ui.setting.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class SettingScreensTest {
    AllConfig config = AllConfig.getAllConfig();

    @Test
    public void aCategoryShowsItsBarcodeTitlesAndNamedRows() throws Exception {
        MainActivity activity = AppFixture.startWithReader();
        StartApp.press(activity, "Read");

        StartApp.press(activity, "Code 39");
        // Under the category and barcode titles, each row shows a name and then its current value,
        // with three-digit range values and N/A for an empty hex text.
        List<String> texts = StartApp.texts(activity.findViewById(R.id.table), new ArrayList<>());
        assertEquals(List.of("Code 39", "Read Code 39", "Disable", "Check digit (mod 43)", "Do not verify",
                "Minimum length", "001", "Code ID", "N/A", "Full ASCII Code 39", "Read", "Disable", "Check digit",
                "Do not verify", "Minimum length", "001", "Code ID", "N/A", "Code 32"), texts.subList(0, 19));
        // Detaching and attaching the fragment rebuilds its view, and the row count must match so
        // that rows are not added twice.
        int rows = ((TableLayout) activity.findViewById(R.id.table)).getChildCount();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment screen = fragments.findFragmentById(R.id.fragment_container);
        fragments.beginTransaction().detach(screen).commitNow();
        fragments.beginTransaction().attach(screen).commitNow();
        assertEquals(rows, ((TableLayout) activity.findViewById(R.id.table)).getChildCount());
        // The General screen must show each of these names.
        StartApp.press(activity, "General");
        texts = StartApp.texts(activity.findViewById(R.id.table), new ArrayList<>());
        for (String name : new String[]{"Beep volume", "Good read beep", "Power-on beep", "Read timeout (s)", "Same code delay",
                "Case conversion", "Terminator", "Inter-character delay", "Inter-code delay", "Keyboard layout",
                "Continuous scan", "Auto sense"}) {
            assertTrue(name, texts.contains(name));
        }
    }

    @Test
    public void aRangeChoiceStoresTheValueAndWriteSendsIt() throws Exception {
        MainActivity activity = AppFixture.startWithReader();
        StartApp.press(activity, "Read");
        StartApp.press(activity, "Code 39");

        // The range 1~20 lists 001 to 020, so position 4 is 005, which is stored as 5 and marked
        // dirty.
        choose(activity, "MSA0103:0:1", 4);
        assertEquals("5", config.getPrefValue("MSA0103", 0));
        assertTrue(config.getPref("MSA0103").dirty);
        // The Write button is on Home, so the test goes back there before pressing it.
        StartApp.press(activity, "Home");
        StartApp.press(activity, "Write");
        assertArrayEquals(new String[]{"5"}, StandInReader.plugged.value("MSA01", "03"));
    }

    @Test
    public void aHexTextGrowsShrinksAndClears() throws Exception {
        MainActivity activity = AppFixture.startWithReader();
        StartApp.press(activity, "Read");
        StartApp.press(activity, "Code 39");
        // Positions from 3 up add one byte whose value is the position minus 3, so 3 + 0x41
        // appends #41, which is captioned {A} in item 0.
        Spinner text = choose(activity, "MSA0107:0", 3 + 0x41);

        assertEquals("#41", config.getPrefValue("MSA0107", 0));
        assertEquals("{A}", text.getAdapter().getItem(0));
        choose(activity, "MSA0107:0", 3 + 0x0D);
        // A third byte would pass the two-byte limit, so a toast appears and the value stays
        // #41#0D.
        choose(activity, "MSA0107:0", 3 + 0x42);
        assertEquals("Maximum length is 2", ShadowToast.getTextOfLatestToast());
        assertEquals("#41#0D", config.getPrefValue("MSA0107", 0));
        // Position 1 removes the last byte, and removing the only byte leaves N/A.
        choose(activity, "MSA0107:0", 1);
        assertEquals("#41", config.getPrefValue("MSA0107", 0));
        choose(activity, "MSA0107:0", 1);
        assertEquals("N/A", config.getPrefValue("MSA0107", 0));
        choose(activity, "MSA0107:0", 3 + 0x30);
        // Position 2 clears the whole text, and the spinner is back on item 0.
        choose(activity, "MSA0107:0", 2);
        assertEquals("N/A", config.getPrefValue("MSA0107", 0));
        assertEquals(0, text.getSelectedItemPosition());
    }

    @Test
    public void captionsNameControlKeysAndHighBytes() {
        MainActivity activity = AppFixture.start();
        SettingFragment fragment = new SettingFragment();
        // Added by tag with no container, so hex2Caption is called on an attached fragment.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "captions").commitNow();

        assertEquals("{A}{CR}{NUL}{space}{DELETE}", fragment.hex2Caption("#41#0D#00#20#7F"));
        // Bytes with a name get that name, and others such as #81 are shown as {#81}.
        assertEquals("{Delay}{Num Pad Enter}{Back Tab}", fragment.hex2Caption("#CF#F3#E5"));
        assertEquals("{#81}{#CE}{#F4}{#FF}", fragment.hex2Caption("#81#CE#F4#FF"));
    }

    /**
     * Finds a spinner in the table by its tag and selects a position. It then idles the main
     * looper so the posted selection callback runs before the test checks AllConfig.
     */
    static Spinner choose(MainActivity activity, String tag, int position) {
        Spinner spinner = activity.findViewById(R.id.table).findViewWithTag(tag);
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return spinner;
    }
}
