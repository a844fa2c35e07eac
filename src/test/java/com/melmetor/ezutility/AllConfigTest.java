/*
 * Checks how AllConfig turns ReaderCmd rows into ReaderPref entries, how values that are set or
 * read land in them, and what the shipped database loads into the process-wide AllConfig.
 */
package com.melmetor.ezutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melmetor.ezutility.AllConfig.PropertyType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AllConfigTest {
    /**
     * JUnit makes a new test object for each test, so this instance and its writeCmds start fresh,
     * but configTable is static and shared, hence the clearing below.
     */
    AllConfig config = new AllConfig();

    @Before
    public void emptyTable() {
        AllConfig.configTable.clear();
    }

    @Test
    public void groupRowsBecomeRangesHexTextsAndLengths() {
        // Item 17 becomes a LENGTH then a HEXTEXT field, listed 000 to 004 and starting at 0 and
        // N/A. Item 18's 0x0A~0x0B range lists 010 and 011 and starts at 10. In the MS row the
        // field before # stays a RANGE.
        config.setReaderCmd("MGA00?17,0~4,#0D;18,1~3,0x0A~0x0B");
        config.setReaderCmd("MSA01?07,0~1,#");

        AllConfig.ReaderPref suffix = config.getPref("MG017");
        assertEquals(List.of(PropertyType.LENGTH, PropertyType.HEXTEXT), suffix.propertyTypes);
        assertEquals(List.of("0", "N/A"), suffix.propertyCurrentValue);
        assertEquals(List.of("000", "001", "002", "003", "004"), suffix.getValueList(0));
        AllConfig.ReaderPref delays = config.getPref("MG018");
        assertEquals(List.of("001", "002", "003"), delays.getValueList(0));
        assertEquals(List.of("010", "011"), delays.getValueList(1));
        assertEquals(List.of("1", "10"), delays.propertyCurrentValue);
        assertEquals(List.of(PropertyType.RANGE, PropertyType.HEXTEXT), config.getPref("MSA0107").propertyTypes);
    }

    @Test
    public void aCodeSeenTwiceKeepsItsEntry() {
        // The same row parsed twice keeps one entry and queues MG005 only once.
        config.setReaderCmd("MGA00?05,0~3");
        config.setReaderCmd("MGA00?05,0~3");

        assertEquals(List.of("000", "001", "002", "003"), config.getPref("MG005").getValueList(0));
        assertEquals(List.of("MG005"), config.writeCmds);
    }

    @Test
    public void hexTextOutsideMsSetsItsLength() {
        config.setReaderCmd("MGA00?17,0~4,#0D");
        // Cleared so that the next assertions show setPrefValue marking the whole config dirty.
        config.isDirty = false;

        // The length slot follows the hex text: #41#42 is two bytes, so 2, and N/A gives 0.
        config.setPrefValue("MG017", 1, "#41#42");
        assertEquals(List.of("2", "#41#42"), config.getPref("MG017").propertyCurrentValue);
        assertTrue(config.getPref("MG017").dirty);
        assertTrue(config.isDirty);
        config.setPrefValue("MG017", 1, "N/A");
        assertEquals(List.of("0", "N/A"), config.getPref("MG017").propertyCurrentValue);
    }

    @Test
    public void readValuesFillTheSlotsAfterTheItemNumber() {
        config.setReaderCmd("MGA00?18,0~50,0~50");

        // The first element is the item number and the rest fill the slots in order. An extra
        // value is dropped, and an unknown code such as MG099 is not created.
        config.setPrefValues("MG018", new String[]{"18", "5", "7"});
        config.setPrefValues("MG099", new String[]{"99", "1"});
        assertEquals(List.of("5", "7"), config.getPref("MG018").propertyCurrentValue);
        config.setPrefValues("MG018", new String[]{"18", "2", "3", "4"});
        assertEquals(List.of("2", "3"), config.getPref("MG018").propertyCurrentValue);
        assertNull(config.getPref("MG099"));
    }

    @Test
    public void theShippedDatabaseNamesEveryGroup() {
        AllConfig shared = AllConfig.getAllConfig();
        shared.isDBReady = false;
        shared.writeCmds.clear();
        shared.initdb(RuntimeEnvironment.getApplication());
        shared.initRange();

        ArrayList<String> commands = new DataBaseHelperClass(RuntimeEnvironment.getApplication()).getAllCommands();
        // The database holds one row per MSAFILTER number plus two more, one of them MTA00;
        // numbers from 70 up have only items 01 and 07.
        assertEquals(2 + shared.MSAFILTER.length, commands.size());
        assertTrue(commands.contains("MTA00?10,0~1;15,0~1"));
        for (Integer number : shared.MSAFILTER) {
            assertTrue(commands.contains(String.format("MSA%02d?", number) + (number >= 70 ? "01,0~1;07,#" : "01,0~1;02,0~2;03,1~20;07,#")));
        }
        // Names keep their stored trailing space, and an unnamed value gives null. An unnamed
        // property falls back to the key plus its index, so MG014 and 1 give MG0141.
        assertEquals("Check digit (mod 43)", shared.getPref("MSA0102").getPropertyName(0));
        assertEquals("Check digit ", shared.getPref("MSA0902").getPropertyName(0));
        assertEquals("Verify ", shared.getPref("MSA0902").getValueName(0, "001"));
        assertNull(shared.getPref("MSA0903").getValueName(0, "005"));
        assertEquals("Low", shared.getPref("MG005").getValueName(0, "001"));
        assertEquals("MG0141", shared.getPref("MG014").getPropertyName(1));
    }
}
