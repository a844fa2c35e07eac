/*
 * Builds a settings screen as a table of labelled dropdowns for reader preferences held in the
 * shared AllConfig object. onCreateView reads the checked navigation drawer entry and turns it
 * into propertyList, where entries starting with "-" are section titles and the rest are
 * preference codes. updateTable walks that list, drawing a title row per heading and, through
 * getDataAndShow, one row per property of each code. RANGE properties get a spinner of allowed
 * values, and HEXTEXT properties get a spinner that edits a string of "#XX" byte tokens. Every
 * selection is written straight back with allconfig.setPrefValue, and handleMessage clears and
 * rebuilds the table on MSG_LOADMETA.
 */
package com.melmetor.ezutility.ui.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.navigation.NavigationView;
import com.melmetor.ezutility.AllConfig;
import com.melmetor.ezutility.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Handler.Callback so that messages sent to the handler field at the end of the class
 * reach handleMessage.
 */
public class SettingFragment extends Fragment implements Handler.Callback {
    /**
     * Message code that makes handleMessage clear and rebuild the whole table.
     */
    private final static int MSG_LOADMETA=1;
    private static String TAG2 = "mick-th";
    /**
     * Display names indexed by the barcode type number that also forms the middle of the MSAxxyy
     * codes; index 0 is empty, so "Code 39" sits at 1, "Codabar" at 5 and "Interleaved 2 of 5" at
     * 9.
     */
    static String[] barcodeTypeName
            = {
            "",
            "Code 39",
            "Full ASCII Code 39",
            "Code 32",
            "Febraban",
            "Codabar",
            "",
            "",
            "",
            "Interleaved 2 of 5",
            "ITF-14",
            "ITF-6",
            "IATA 2 of 5 (Standard)",
            "Matrix 2 of 5",
            "Industrial 2 of 5",
            "Code 11",
            "",
            "China Postal Code",
            "MSI Plessey",
            "UK Plessey",
            "",
            "EAN-13",
            "UPC-A",
            "EAN-8",
            "UPC-E",
            "ISBN",
            "ISSN",
            "",
            "Code 93",
            "Code 128",
            "GS1-128/EAN-128",
            "",
            "GS1-Databar 14",
            "GS1-Databar Limited",
            "GS1-Databar Expanded",
            "AIM-128",
            "",
            "",
            "",
            "Code 16K",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "QR-Code",
            "Micro-QR",
            "PDF417",
            "Micro PDF-417",
            "Data-Matrix",
            "Maxi Code",
            "HanXin Code",
            "",
            "",
            "Aztec Code"
    };

    /**
     * Shared configuration fetched in onCreateView; it holds the loaded metadata and the current
     * values that every row reads and writes.
     */
    AllConfig allconfig;
    /**
     * Inflated layout; its context is used to create the table rows.
     */
    View root;
    private SettingViewModel settingViewModel;
    /**
     * Two-column table that updateTable and getDataAndShow only ever append to.
     */
    TableLayout table;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs after onCreateView, so this activity-scoped instance replaces the
        // fragment-scoped one assigned there; the observer registered in onCreateView stays on
        // that first instance.
        settingViewModel = new ViewModelProvider(requireActivity()).get(SettingViewModel.class);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Returns the id of the first checked top-level drawer entry, then of the first checked entry
     * in the second top-level item's submenu, or -1 when neither has one; it expects at least two
     * top-level items, the second with a submenu.
     */
    private int getCheckedItem(NavigationView navigationView) {
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isChecked())
                return item.getItemId();
        }
        menu = navigationView.getMenu().getItem(1).getSubMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isChecked())
                return item.getItemId();
        }
        return (-1);
    }

    /**
     * Hides the drawer entry with the given menu id; the fragment must be attached to an activity
     * that contains nav_view.
     */
    private void hideCodeInMenu(int code) {
        NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(code).setVisible(false);
    }


    /**
     * Ordered list of rows to render, filled in onCreateView and read again by updateTable on
     * every rebuild.
     */
    ArrayList<String> propertyList = new ArrayList<String>();
    
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        Log.d(TAG2, "Flow onCreateView");
        Log.d(TAG2, "nav Title2=2131230847");
        // Fragment-scoped instance; onViewCreated later swaps the field for the activity-scoped
        // one.
        settingViewModel =
                ViewModelProviders.of(this).get(SettingViewModel.class);
        root = inflater.inflate(R.layout.fragment_setting, container, false);
        final TextView textView = root.findViewById(R.id.text_setting);
        settingViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
            }
        });
        // Must run before updateTable, because the HEXTEXT spinners and hex2Caption read
        // asciiTable.
        initAsciiTable();
        table = root.findViewById(R.id.table);
        // Column 0 (the property name) takes the spare width, which pushes each spinner to the
        // right edge.
        table.setColumnStretchable(0, true);
        allconfig = AllConfig.getAllConfig();

        // With no checked entry, propertyList stays empty and only the trailing blank row is
        // drawn.
        NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
        // A view made again (e.g. from the back stack) lists the codes once more, not twice.
        propertyList.clear();
        if (navigationView.getCheckedItem() != null) {
            int currentCode = navigationView.getCheckedItem().getItemId();
            Log.d(TAG2, "current code=" + currentCode);
            int[] iBarcodes = null;
            // Drawer entries for barcode families map to type numbers that index barcodeTypeName;
            // the general entry instead lists fixed preference codes, and any other entry adds
            // nothing.
            switch (currentCode) {
                case R.id.nav_i25:
                    iBarcodes = new int[]{9, 12, 13, 14, 15, 17};
                    break;
                case R.id.nav_c39:
                    iBarcodes = new int[]{1, 2, 3};
                    break;
                case R.id.nav_codebar:
                    iBarcodes = new int[]{5};
                    break;
                case R.id.nav_plessey:
                    iBarcodes = new int[]{18, 19};
                    break;
                case R.id.nav_93128:
                    iBarcodes = new int[]{28, 29, 30};
                    break;
                case R.id.nav_upcean:
                    iBarcodes = new int[]{21, 22, 23, 24};
                    break;
                case R.id.nav_gs1:
                    iBarcodes = new int[]{32, 33, 34};
                    break;
                case R.id.nav_2d:
                    iBarcodes = new int[]{39, 70, 71, 72, 73, 74, 75, 76, 79};
                    break;
                case R.id.nav_general:
                    propertyList.add("MG005");
                    propertyList.add("MG012");
                    propertyList.add("MG013");
                    propertyList.add("MG014");
                    propertyList.add("MG015");
                    propertyList.add("MG016");
                    propertyList.add("MG017");
                    propertyList.add("MG018");
                    propertyList.add("MG022");
                    propertyList.add("MG022");
                    propertyList.add("MT010");
                    propertyList.add("MT015");
                    break;
                default:
                    break;
            }
            if (iBarcodes != null) {
                for (int iBarcode : iBarcodes) {
                    // The title row uses the type's name, so type 1 gives "-Code 39"; the "-"
                    // prefix is stripped again in updateTable.
                    propertyList.add("-" + barcodeTypeName[iBarcode]);
                    for (int p = 1; p <= 12; p++) {
                        // Both numbers are zero-padded to two digits, so type 9 yields MSA0901
                        // through MSA0912.
                        propertyList.add(String.format("MSA%02d%02d", iBarcode, p));
                    }
                }
            }
        }

        updateTable();

        return root;
    }

    void updateTable() {
        // Without loaded metadata no title or property rows are built, but the blank row below is
        // still added.
        if (allconfig.isLoaded) { // Metadata loaded
                for (String code : propertyList) {
                        // A "-" prefix marks a section title, drawn bold with a border and
                        // spanning both columns, padded by a blank line above and below.
                        if (code.startsWith("-")) {
                            TableRow tablerow_title = new TableRow(root.getContext());
                            TextView textview_title = new TextView(getActivity());
                            textview_title.setPadding(10, 40, 10, 0);
                            textview_title.setTextSize(18);
                            textview_title.setTypeface(null, Typeface.BOLD);
                            textview_title.setTextColor(Color.parseColor("#000000"));
                            textview_title.setBackgroundResource(R.drawable.txtborder);
                            TableRow.LayoutParams lpTxt = new TableRow.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.WRAP_CONTENT
                            );
                            lpTxt.span = 2; // this makes the text span across 2 columns, thus you can use Gravity.CENTER to align the text
                            textview_title.setLayoutParams(lpTxt);
                            textview_title.setText("\n   " + code.substring(1) + "\n");
                            tablerow_title.addView(textview_title);
                            table.addView(tablerow_title);
                            continue;
                        }
                        Log.d(TAG2, "update Table by code=" + code);
                        // A code with no entry in allconfig adds no rows, since getDataAndShow
                        // returns early.
                        getDataAndShow(code, table);
        }}

        // One blank padded row closes the table, and it is added whether or not any other rows
        // were drawn.
        TableRow tablerow_title = new TableRow(root.getContext());
        TextView textview_title = new TextView(getActivity());
        textview_title.setPadding(10, 40, 0, 40);
        TableRow.LayoutParams lpTxt = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        textview_title.setLayoutParams(lpTxt);
        textview_title.setText("   ");
        tablerow_title.addView(textview_title);
        table.addView(tablerow_title);
    }

    /**
     * Brace-wrapped display caption for each byte value 0 to 255, used by the HEXTEXT dropdown
     * entries and by hex2Caption.
     */
    String[] asciiTable = new String[256]; // ["ASCII character1", "ASCII character2", ...]

    /**
     * Fills asciiTable in passes where later ones overwrite earlier ones: first every byte shows
     * its own character, then 0 to 32 get control names, 127 gets DELETE, and 0xCF to 0xF3 get key
     * names.
     */
    void initAsciiTable() {
        String[] asciitable = {"NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "HT", "LF", "VT", "FF", "CR", "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC", "FS", "GS", "RS", "US", "space"};
        String[] asciiTableCF_F3 = {"Delay", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12", "Home", "End",
                "Right", "Left", "Up", "Down", "Page Up", "Page Down", "Tab", "Back Tab", "ESC", "Enter", "Backspace", "Insert", "Delete",
                "Alt(Left) Make", "Alt(Left) Break", "Shift(Left) Make", "Shift(Left) Break", "Ctrl(Left) Make", "Ctrl(Left) Break", "￡ (UK)", "τ (UK)", "Num Pad Enter",
        };
        for (int i = 0; i <= 255; i++) {
            // %c formats the int i as that code point, so 0x41 becomes "{A}"; the second argument
            // is not consumed by the format.
            asciiTable[i] = String.format("{%c}", i, (char) i);
        }
        // The 33 names cover bytes 0 to 32, so 0 becomes "{NUL}" and 32 becomes "{space}".
        for (int i = 0; i < 33; i++)
            asciiTable[i] = String.format("{%s}", asciitable[i]);
        asciiTable[127] = String.format("{DELETE}");

        // The 37 key names fill exactly 0xCF to 0xF3, so 0xCF is "{Delay}" and 0xD0 is "{F1}".
        for (int i = 0xCF; i <= 0xF3; i++) asciiTable[i] = String.format("{%s}", asciiTableCF_F3[i - 0xCF]);
    }

    /**
     * Adds one table row per property of preference cmd, with the property name in column 0 and a
     * spinner chosen by property type in column 1; a property of any other type adds a row holding
     * no views.
     */
    void getDataAndShow(String cmd, TableLayout table) {
        AllConfig.ReaderPref MELMETOR_CMD = allconfig.getPref(cmd);
        if (MELMETOR_CMD == null) return;

        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        TableRow.LayoutParams lp2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        for (int propertyIdx = 0; propertyIdx < MELMETOR_CMD.propertiesAll.size(); propertyIdx++) {
            TableRow tr0 = new TableRow(root.getContext());
            tr0.setLayoutParams(lp);
            tr0.setPaddingRelative(35, 0, 30, 0);
            TextView tx_property = new TextView(getActivity());
            tx_property.setTextSize(16);
            tx_property.setLayoutParams(lp2);
            tx_property.setGravity(Gravity.CENTER_VERTICAL);
            tx_property.setText(MELMETOR_CMD.getPropertyName(propertyIdx));
            ArrayList<String> valueList = MELMETOR_CMD.getValueList(propertyIdx);

            //Below case will have only one layout of 1 textview and 1 spinner input
            if (MELMETOR_CMD.propertyTypes.get(propertyIdx) == AllConfig.PropertyType.RANGE) {
                tr0.addView(tx_property);
                final Spinner spinnerRangeValue = new Spinner(getActivity());
                List<String> valueNames = new ArrayList<String>();
                boolean hasValueNameInThisList = true;
                int listShift = 0;
                // MG018 values are shown as numbers with a unit: property 0 appends "0ms", so
                // value "5" reads "50ms", and other properties append "ms". Entry 0 is relabelled
                // "*Disable", and listShift stays 0, so position equals value index.
                if(MELMETOR_CMD.code.equals("MG018")){
                    String postFix="ms";
                    if(propertyIdx==0) postFix="0ms";
                    for (String value : valueList){
                        valueNames.add(Integer.parseInt(value) + postFix);
                    }
                    valueNames.set(0,"*Disable");
                }else {
                    // listShift is the first listed value, and positions are offsets from it;
                    // values "3" to "10" give listShift 3, so position 2 stands for 5.
                    if (valueList.size() > 1) listShift = Integer.parseInt(valueList.get(0));
                    for (String value : valueList) {
                        String valueName = null;
                        if (hasValueNameInThisList) {
                            valueName = MELMETOR_CMD.getValueName(propertyIdx, value);
                        }
                        // Falls back to the raw value when the property has no name for it.
                        if (valueName == null) valueName = value;
                        valueNames.add(valueName);
                    }
                }
                final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, valueNames);
                spinnerRangeValue.setAdapter(dataAdapter);
                String currentValue = MELMETOR_CMD.getCurrentValue(propertyIdx);
                if (currentValue.indexOf(0) != '#') {
                    int selection = Integer.decode(currentValue);  // hex, decimal or octal representation given by `nm'
                    // Turns the stored value into a position: with listShift 3, a current value
                    // "0x05" decodes to 5 and selects position 2, and a value past the end selects
                    // the last entry.
                    selection -= listShift;
                    if (selection < dataAdapter.getCount())
                        spinnerRangeValue.setSelection(selection);
                    else spinnerRangeValue.setSelection(dataAdapter.getCount() - 1);
                } else {
                    Log.d(TAG2, "Specail HEXTEXT ERROR SHOULD NOT HAPPEN");
                }

                // The tag "code:index:shift" lets the listener recover which preference and
                // property it edits, e.g. "MSA0901:3:0".
                spinnerRangeValue.setTag(MELMETOR_CMD.code + ":" + propertyIdx +":"+listShift);
                spinnerRangeValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // On selecting a spinner item
                        String tags[] = ((String) parent.getTag()).split(":");
                        String cmd = tags[0];
                        int propertyIdx = Integer.parseInt(tags[1]);
                        int listshift = Integer.parseInt(tags[2]);
                        Log.d(TAG2, "tag=" + cmd +"; listshift="+listshift+ ":  txt position=" + position + ":" + parent.getItemAtPosition(position));
                        // Writes position plus shift as a decimal string, the inverse of the
                        // decoding above.
                        allconfig.setPrefValue(cmd, propertyIdx, "" + (position+listshift));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                tr0.addView(spinnerRangeValue);
            } else if (MELMETOR_CMD.propertyTypes.get(propertyIdx) == AllConfig.PropertyType.HEXTEXT) {
                tr0.addView(tx_property);
                final Spinner spinnerText = new Spinner(getActivity());
                List<String> valueNames = new ArrayList<String>();
                String currentValue = MELMETOR_CMD.getCurrentValue(propertyIdx);
                // Count of fixed entries before the byte entries, so byte b sits at position b +
                // 3.
                final int offset = 3;

                // "N/A" marks an empty value and is shown as it is instead of being decoded.
                if (currentValue.equals("N/A")) valueNames.add(" " + currentValue);
                else valueNames.add(" " + hex2Caption(currentValue));
                valueNames.add(" ⌫  Backspace ");
                valueNames.add(" ♻  Clear");

                for (int i = 0; i < asciiTable.length; i++)
                    valueNames.add(String.format("＋ #%02X %s", i, asciiTable[i]));
                // Marks which positions the dropdown shows, with the fixed entries always visible;
                // for an MS code, byte 0x41 at position 0x44 is shown and byte 0x1F is hidden.
                final boolean[] showList = new boolean[256 + offset];
                for (int i = 0; i < offset; i++) showList[i] = true;
                if (MELMETOR_CMD.code.startsWith("MS")) { // 0x20~0x7E
                    for (int i = 0x20 + offset; i <= 0x7E + offset; i++) showList[i] = true;
                } else if (MELMETOR_CMD.code.startsWith("MG017")) { // 0x00 ~ 0x7F
                    for (int i = 0x00 + offset; i <= 0x7F + offset; i++) showList[i] = true;
                } else { //  0x00~0x7E,0xCE~0xFF
                    for (int i = 0x00 + offset; i <= 0x7E + offset; i++) showList[i] = true;
                    for (int i = 0xCE + offset; i <= 0xFF + offset; i++) showList[i] = true;
                }

                final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_multilines, R.id.multiline_spinner_text_view, valueNames) {
                    // Hides entries that are not allowed for this property in the dropdown list
                    @Override
                    public View getDropDownView(int position, View convertView,
                                                ViewGroup parent) {
                        // Passing null inflates each visible row afresh, so a zero-height view
                        // returned for a hidden position is never reused as a normal row.
                        View v = super.getDropDownView(position, null, parent);
                        if (position >= offset + 256 || showList[position] == false) {
                            TextView tv = new TextView(getContext());
                            tv.setHeight(0);
                            tv.setVisibility(View.GONE);
                            return tv;
                        } else {
                            // Shades the current-value entry and draws a border around the two
                            // edit commands.
                            if (position == 0) {
                                v.setBackgroundColor(Color.parseColor("#DDDDDDDD"));
                            } else if (position <= 2) {
                                v.setBackgroundResource(R.drawable.border);
                            }
                        }
                        return v;
                    }
                };
                spinnerText.setAdapter(dataAdapter);

                // The tag "code:index" lets the listener look the preference up again.
                spinnerText.setTag(MELMETOR_CMD.code + ":" + propertyIdx);
                spinnerText.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // On selecting a spinner item
                        String tags[] = ((String) parent.getTag()).split(":");
                        String cmd = tags[0];
                        int propertyIdx = Integer.parseInt(tags[1]);
                        String newCurrentValue = null;
                        // Stored value is either "N/A" or a run of three-character "#XX" tokens.
                        String cmdString = allconfig.getPrefValue(cmd, propertyIdx);
                        int cmdlen = cmdString.length();
                        Log.d(TAG2, "tag=" + cmd + "  txt position=" + position + ":" + parent.getItemAtPosition(position));

                        if (position > 2) {
                            if (cmdString.equals("N/A")) cmdString = ""; //new index needs append to std cmd content
                            int maxlen ;
                            // Byte limit: 2 for MS codes, otherwise the previous property's list
                            // size in propertiesAll minus one.
                            if (MELMETOR_CMD.code.startsWith("MS")) maxlen = 2;
                            else maxlen = MELMETOR_CMD.propertiesAll.get(propertyIdx - 1).size() - 1;
                            // Each byte takes three characters, so with maxlen 2 a stored "#41#42"
                            // (6 characters) blocks a third byte.
                            if (cmdlen >= maxlen*3) {
                                parent.setSelection(0) ; //set last index back
                                toast("Maximum length is " + maxlen);
                                return;   //return before actual setPrefValue
                            }
                            // Position minus offset gives the byte, so position 68 appends "#41"
                            // and "#30" becomes "#30#41".
                            newCurrentValue = cmdString + String.format("#%02X", (position-offset));
                            allconfig.setPrefValue(cmd, propertyIdx, newCurrentValue);
                            // Entry 0 mirrors the newly stored value as a caption.
                            valueNames.set(0, hex2Caption(newCurrentValue));
                            parent.setSelection(0) ; //set last index back

                        } else if (position == 2) { //"♻  Clear"
                            allconfig.setPrefValue(cmd, propertyIdx, "N/A");
                            valueNames.set(0, "N/A");    // Set edit text to N/A
                            parent.setSelection(0) ; //set last index back
                        } else if (position == 1) {
                            // Backspace drops the last token when two or more remain, so "#30#41"
                            // becomes "#30"; a single token of length 3 becomes "N/A", and "N/A"
                            // itself, also 3 long, stays "N/A".
                            if (cmdlen >= 6) {
                                newCurrentValue = cmdString.substring(0, cmdString.length() - 3);
                                allconfig.setPrefValue(cmd, propertyIdx, newCurrentValue);
                                valueNames.set(0, hex2Caption(newCurrentValue));
                             }else if (cmdlen == 3) {
                                allconfig.setPrefValue(cmd, propertyIdx, "N/A");
                                valueNames.set(0, "N/A");
                            }
                            parent.setSelection(0) ; //set last index back
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                tr0.addView(spinnerText);
            }
            table.setPaddingRelative(0, 30, 0, 0);
            table.addView(tr0);
        }
    }

    // Rebuilds the table on MSG_LOADMETA
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_LOADMETA) {
            Log.d(TAG2, "table reload");
            // Clears all rows first, because updateTable only appends.
            table.removeAllViews();
            updateTable();
        }
        // Returning false also lets the Handler's own handleMessage run, which does nothing in the
        // plain Handler built below.
        return false;
    }

    /**
     * Splitting "#41#D0" on '#' gives an empty leading piece, which is skipped, then "41" and
     * "D0", each read as hex. Bytes above 0x80 outside 0xCF to 0xF3 show as "{#XX}" and the rest
     * use asciiTable, so the result is "{A}{F1}".
     */
    public String hex2Caption(String hexText) {
        String[] hexValues = hexText.split("#");
        String displayHex = "";
        for (String s : hexValues)
        {
            Log.d(TAG2, "hex=" + s);
            if (s.length() > 0) {
                int charint = Integer.decode("0x" + s.trim());
                if (charint > 0x80 && (charint < 0xCF || charint > 0xF3))
                    displayHex += String.format("{#%02X}", charint);
                else displayHex += asciiTable[charint];
            }
        }
        return displayHex;
    }
    /**
     * Shows a short toast on the hosting activity, used for the length-limit warning.
     */
    void toast(String msg){
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();}

    /**
     * The plain Handler constructor binds to the looper of the thread that constructs the fragment
     * and passes each message to handleMessage.
     */
    private final Handler handler = new Handler(this);


}
