/*
 * Builds a table of reader settings from the command strings in the ReaderCmd table, one
 * ReaderPref per code holding, for each property, its allowed values, current value and type, and
 * looks up display names in the UIText table. initdb must run before initRange and before any name
 * lookup, since they all query uiTextDB. configTable is static and shared by every AllConfig,
 * while writeCmds and uiTextDB belong to the instance that each inner ReaderPref is created
 * through. setPrefValue and setPrefValues then overwrite current values by code and property
 * index.
 */
package com.melmetor.ezutility;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AllConfig {
    /**
     * Keyed by ReaderPref.code; entries are added or replaced in this class but never removed.
     */
    static Map<String, ReaderPref> configTable = new HashMap<String, ReaderPref>();
    Context context;
    public boolean isLoaded = false;
    public boolean isDirty = true;
    public String deviceName = "";
    /**
     * Every code a ReaderPref has parsed. A code seen again gives a ReaderPref with no properties,
     * which setReaderCmd does not let replace the filled entry in configTable.
     */
    public ArrayList<String> writeCmds = new ArrayList<String>();
    private static String TAG2 = "mick2-alld";
    public Integer[] MSAFILTER = {1, 2, 3, 5, 9, 12, 13, 14, 15, 17, 18, 19, 21, 22, 23, 24, 28, 29, 30, 32, 33, 34, 39, 70, 71, 72, 73, 74, 75, 76, 79};
    public boolean remote = false;

    /**
     * Returns the instance built when the class loads, so callers that use it share one uiTextDB
     * and one writeCmds list.
     */
    public static AllConfig getAllConfig() {
        return allconfig;
    }

    private static AllConfig allconfig = new AllConfig();

    public void printAll() {
        Iterator it = configTable.keySet().iterator();
        while (it.hasNext()) {
            String code = it.next().toString();
            String value = "" + configTable.get(code).propertiesAll.size();
            Log.d(TAG2, "configTable: code=" + code + ": p_size" + value);
        }

    }

    DataBaseHelperClass uiTextDB;
    public boolean isDBReady;

    /**
     * The helper is built only while isDBReady is false. Errors from createDataBase are logged,
     * and readiness depends only on uiTextDB.inited. The lookup at the end is only logged.
     */
    public void initdb(Context context) {
        if (!isDBReady) {
            uiTextDB = new DataBaseHelperClass(context);
            try {
                uiTextDB.createDataBase();
            } catch (Exception e) {
                Log.d(TAG2, "createDataBase failed: " + e);
            }
        }
        if (uiTextDB.inited) {
            isDBReady = true;
            // openDataBase sets the static handle that every query reads and stamps the file's
            // version, so the next start keeps the copy.
            uiTextDB.openDataBase();
            String test = uiTextDB.getUserNameFromDB("MG0050001");
            Log.d(TAG2, "test query in inidb" + test);
        }

    }

    /**
     * Needs uiTextDB from initdb. Rows shorter than five characters, or without 'A' as their third
     * character, are skipped. A null list after a read error adds nothing, but the table is still
     * printed.
     */
    public void initRange() {
        ArrayList<String> commands = uiTextDB.getAllCommands();
        if (commands != null) {
            for (String s : commands) {
                Log.d(TAG2, "load range command: " + s);
                if (s.length() >= 5 && s.charAt(2) == 'A') {
                    Log.d(TAG2, "write code= " + s.substring(0, 5));
                    setReaderCmd(s);

                }
            }
        }
        printAll();

    }

    /**
     * A command with 'A' as its third character carries several ';'-separated sections after its
     * sixth character, and each section is parsed as its own entry. Any other command is parsed
     * whole. The 'A' form needs at least six characters.
     */
    public void setReaderCmd(String cmd) {
        if (cmd.charAt(2) == 'A') {
            //all commands

            Log.d(TAG2, "All data cmd detected\n");
            String data = cmd.substring(6);
            String header = "";
            // Example: "MSA01?02,0~3,#1F;05,1~2" gives header "MSA01" and sections "02,0~3,#1F"
            // and "05,1~2". A non-MS command "XYA12?07,1~2,#20" gives header "XY0".
            if (cmd.startsWith("MS")) {
                header = cmd.substring(0, 5);
            } else {
                header = cmd.substring(0, 2) + "0";
            }
            String[] datasecs = data.split(";");
            Log.d(TAG2, String.format("data=%s prefix=%s", data, header));
            for (String s : datasecs) {
                String sectionCmd = header + s;
                // Only the first comma becomes the split, so the first section becomes
                // "MSA0102?0~3,#1F" with code "MSA0102". A section without a comma gets no '?',
                // and so yields a ReaderPref with a null code and no properties.
                sectionCmd = sectionCmd.replaceFirst(",", "?");
                Log.d(TAG2, String.format("new cmd = %s", sectionCmd));
                ReaderPref pref = new ReaderPref(sectionCmd);
                if (!pref.propertiesAll.isEmpty() || !configTable.containsKey(pref.code))
                    configTable.put(pref.code, pref);
            }
        } else {
            ReaderPref pref = new ReaderPref(cmd);
            if (!pref.propertiesAll.isEmpty() || !configTable.containsKey(pref.code))
                configTable.put(pref.code, pref);
        }
    }

    public class ReaderPref {
        public ArrayList<ArrayList<String>> propertiesAll;
        public ArrayList<String> propertyCurrentValue = new ArrayList<String>();
        public ArrayList<PropertyType> propertyTypes = new ArrayList<PropertyType>();

        public String code;
        public boolean dirty = false;
        int confIdx = 0;

        /**
         * A missing or leading '?' leaves code null and parses nothing. A code already in
         * writeCmds returns before any property is added.
         */
        public ReaderPref(String s) {
            int splitpos = s.indexOf("?");
            propertiesAll = new ArrayList<ArrayList<String>>();

            if (splitpos > 0) {
                code = s.substring(0, splitpos);
                Log.d(TAG2, "code=" + code);
                if (writeCmds.contains(code)) {
                    return;
                }
                writeCmds.add(code);
                String tail = s.substring(splitpos + 1);
                String[] propertycmds = tail.split(",");
                for (String propcmd : propertycmds) {
                    boolean ishex = false;
                    if (propcmd.startsWith("#")) {
                        ishex = true;
                    }
                    String numbs[] = propcmd.split("~");
                    ArrayList<String> values = new ArrayList<String>();
                    // An "a~b" property without '#' is a RANGE: "1~3" gives values "001", "002"
                    // and "003", with the unpadded current value "1". Integer.decode reads a
                    // leading 0 as octal and throws NumberFormatException on text that is not a
                    // number. Anything else keeps its raw text as its only value, with "N/A" as
                    // its current value.
                    if (numbs.length == 2 && !ishex) {
                        propertyTypes.add(PropertyType.RANGE);
                        int nstart = Integer.decode(numbs[0]);
                        int nend = Integer.decode(numbs[1]);
                        propertyCurrentValue.add("" + nstart);
                        for (int i = nstart; i <= nend; i++) {
                            String value = "";
                            if (ishex) {
                                value = String.format("%03X", i);
                            } else {
                                value = String.format("%03d", i);
                            }
                            values.add(value);
                        }

                    } else {
                        propertyTypes.add(PropertyType.HEXTEXT);
                        // For non-MS codes, a '#' property turns the property before it into its
                        // LENGTH slot, so "XY007?1~2,#20" yields the types LENGTH, HEXTEXT. For
                        // these codes a '#' property therefore needs an earlier property.
                        if (ishex && !code.startsWith("MS")) {
                            propertyTypes.set(propertyTypes.size() - 2, PropertyType.LENGTH);
                        }
                        propertyCurrentValue.add("N/A");
                        values.add(propcmd);
                    }
                    propertiesAll.add(values);
                }
            }
        }

        public String getCurrentValue(int idx) {
            return propertyCurrentValue.get(idx);
        }

        public ArrayList<String> getValueList(int idx) {
            return propertiesAll.get(idx);
        }

        /**
         * The key is code, idx and "...", so "MSA0102" with idx 0 gives "MSA01020...". For MSA
         * codes a miss retries with the first five characters replaced by "MS0" ("MS0020...") and
         * marks that default with a trailing space. Otherwise the name falls back to code followed
         * by idx.
         */
        public String getPropertyName(int idx) {
            String key = String.format("%s%d...", code, idx);
            String propertyName = uiTextDB.getUserNameFromDB(key);
            if (propertyName != null) {
                Log.d(TAG2, "getPropertyName " + key + ":" + propertyName);
                return propertyName;
            }
            Log.d(TAG2, "getPropertyName " + key + "failed");

            if (code.startsWith("MSA")) {
                key = "MS0" + key.substring(5);
                propertyName = uiTextDB.getUserNameFromDB(key);
                if (propertyName != null) {
                    Log.d(TAG2, "getPropertyName MS default:" + key + ":" + propertyName);
                    return propertyName + " ";
                }
                Log.d(TAG2, "getPropertyName " + key + "failed");
            }
            return code + idx;
        }

        /**
         * Same lookup as getPropertyName, with valuecode in place of "...": "MSA0102", 0 and "003"
         * give "MSA01020003", then "MS0020003" for MSA codes. Returns null when neither key has a
         * row.
         */
        public String getValueName(int idx, String valuecode) {
            String key = String.format("%s%d%s", code, idx, valuecode);
            String valueName = uiTextDB.getUserNameFromDB(key);
            Log.d(TAG2, "getValueName " + key);
            if (valueName != null) {
                Log.d(TAG2, "getValueName " + key + ":" + valueName);
                return valueName;
            }
            if (code.startsWith("MSA")) {
                key = "MS0" + key.substring(5);
                valueName = uiTextDB.getUserNameFromDB(key);
                if (valueName != null) {
                    Log.d(TAG2, "getValueName MS default:" + key + ":" + valueName);
                    return valueName + " ";
                }
                Log.d(TAG2, "getValueName " + key + " failed");
            }
            return null;
        }


    }

    public ReaderPref getPref(String code) {
        return configTable.get(code);
    }

    /**
     * Throws unless code is in configTable and property is within its list.
     */
    public String getPrefValue(String code, int property) {
        return configTable.get(code).propertyCurrentValue.get(property);
    }

    /**
     * For non-MS codes, a HEXTEXT value also writes the slot before it: "N/A" gives "0", and any
     * other value gives its length divided by three, so a 9-character value gives "3". That slot
     * must exist, and code must be in configTable.
     */
    public void setPrefValue(String code, int property, String value) {
        ReaderPref refpref = configTable.get(code);
        if (!code.startsWith("MS")) {
            if (refpref.propertyTypes.get(property) == PropertyType.HEXTEXT) {
                if (value.equals("N/A")) {
                    refpref.propertyCurrentValue.set(property - 1,"0");
                } else {
                    refpref.propertyCurrentValue.set(property - 1, "" + value.length() / 3);
                }
                Log.d(TAG2, "set HEXTEXT " + value + ":" + value.length() / 3);
            }
        }
        refpref.dirty = true;
        refpref.propertyCurrentValue.set(property, value);
        isDirty = true;
    }

    /**
     * info[0] is skipped, and info[i] fills slot i-1. A count mismatch is logged; fields past the
     * table's slots are dropped.
     */
    public void setPrefValues(String code, String info[]) {
        ReaderPref refpref = configTable.get(code);
        if (refpref != null) {
            // Example: with four slots, five fields fill slots 0 to 3, while three fields fill
            // only slots 0 and 1 and log the mismatch.
            if (refpref.propertyCurrentValue.size() != info.length - 1) {
                Log.d(TAG2, "setPref: " + code + " Error : table size=" + refpref.propertyCurrentValue.size() + " num size" + info.length);
            }
            for (int i = 1; i < info.length && i <= refpref.propertyCurrentValue.size(); i++) {
                Log.d(TAG2, "setPref: " + code + " p(" + (i - 1) + ")=" + info[i]);
                refpref.propertyCurrentValue.set(i - 1, info[i]);
            }
        } else {
            Log.d(TAG2, "setPref: " + code + " Failed");
        }
    }

    /**
     * RANGE lists every integer between its bounds, HEXTEXT holds free text, and LENGTH is the
     * slot that setPrefValue keeps at a HEXTEXT value's length over three.
     */
    public enum PropertyType {HEXTEXT, RANGE, LENGTH}

}
