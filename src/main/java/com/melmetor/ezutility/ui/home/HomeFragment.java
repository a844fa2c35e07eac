/*
 * Drives the home screen of a USB configuration tool: reading settings from a device, writing them
 * back, restoring defaults and showing progress on a circular bar. Button clicks send
 * brace-delimited text commands through MelmetorUsbLib. Device replies arrive in one response
 * callback, which either counts write acknowledgements or parses read data into the shared
 * AllConfig singleton. The callback only posts messages to a Handler, and handleMessage turns them
 * into progress-bar updates, menu visibility and sync status. The counters progress_write and
 * progress_write_total are shared by the write button, the callback and the handler, and measure
 * how far a write has gone.
 */
package com.melmetor.ezutility.ui.home;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.navigation.NavigationView;
import com.melmetor.ezutility.AllConfig;
import com.melmetor.ezutility.MelmetorUsbLib;
import com.melmetor.ezutility.R;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements Handler.Callback so the fragment itself handles the messages posted by the USB
 * response callback and by its own delayed sends.
 */
public class HomeFragment extends Fragment implements Handler.Callback{


    static String TAG2="mick2-home";

    private HomeViewModel homeViewModel;

    TextView UI_Textview_Circle;
    TextView UI_Textview_DeviceName;
    CircularProgressBar circularProgressBar;
    AllConfig allConfig;
    Button UI_btnReset;
    Button UI_btnWrite;
    Button UI_btnLoadDefault;
    Button UI_btnRead;
    /**
     * Two-digit filter numbers. When the list is non-empty, only MS codes whose fourth and fifth
     * characters parse to one of these are written. Filled from AllConfig.MSAFILTER in
     * onCreateView.
     */
    public ArrayList<Integer> msaFilter;
    LinearLayout UI_WriteToolbar;

    int progress=0;

    /**
     * Acknowledgements received for the current write. It is set straight to progress_write_total
     * when an acknowledgement also contains "M CMD".
     */
    int progress_write=0;
    /**
     * Number of write commands actually sent. usbCMDSave increments it only when the device
     * exists, and it is reset at the start of each write.
     */
    int progress_write_total=0;
    /**
     * Ensures MSG_WRITEOK is scheduled at most once per write, even though later acknowledgements
     * keep the percentage above 95.
     */
    boolean progress_fired = false;

    /**
     * Message codes posted to handler; MSG_LOADMETA only logs.
     */
    private static final int MSG_LOADMETA = 1;
    private static final int MSG_SHOWMENU = 2;
    private static final int MSG_PROGRESS_READ = 3;
    private static final int MSG_GETNAME = 4;
    private static final int MSG_PROGRESS_WRITE = 5;
    private static final int MSG_WRITEOK = 6;

    /**
     * Created with the fragment, so it uses the looper of the constructing thread and dispatches
     * to handleMessage. The response callback posts here instead of touching views itself.
     */
    private final Handler handler = new Handler(this);

    PendingIntent pendingIntent;
    public static final String ACTION_USB_PERMISSION = MelmetorUsbLib.ACTION_USB_PERMISSION;
    MelmetorUsbLib masronUsbLib;
    BroadcastReceiver receiver;

    /**
     * Kept from onAttach so onDestroyView can unregister receiver.
     */
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        UI_WriteToolbar = root.findViewById(R.id.toolbar_btns);

        TextView textView = root.findViewById(R.id.txt_incircle);
        // Returning false leaves the touch unconsumed, so the view's normal handling still runs.
        textView.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }

        });


        // setWriteButton must run before the isLoaded check below because showMenuAll uses
        // UI_btnWrite. allConfig is only read later, when listeners fire, so assigning it after
        // these calls works.
        setCircle(root);
        setUSBReadLoop();

        setResetButton(root);
        setWriteButton(root);
        setLoadButton(root);
        setReadButton(root);

        allConfig = AllConfig.getAllConfig();
        UI_Textview_DeviceName = root.findViewById(R.id.text_devicename);
        UI_Textview_Circle = root.findViewById(R.id.txt_incircle);


        // A config already loaded by an earlier visit restores the full progress bar and menu
        // without a new read.
        if (allConfig.isLoaded) {
            circularProgressBar.setProgress(100f);
            showMenuAll();
        }

        // Registered on every view creation and unregistered in onDestroyView, which keeps the
        // pair balanced.
        setupReceiver();

        msaFilter = new ArrayList<Integer>();
        Collections.addAll(msaFilter, allConfig.MSAFILTER);


        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // isDirty lives in the AllConfig singleton, so the status text is re-read each time the
        // fragment resumes.
        if (allConfig.isDirty){
            UI_Textview_Circle.setText("Config not Synced");
        }else{
            UI_Textview_Circle.setText("Config Synced");
        }

        Log.d(TAG2, "mick3 onResume");
    }

    private void showMenuItem(int code, boolean enable){
        // Looks up the drawer in the host activity, so the fragment must be attached.
        NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(code).setVisible(enable);
    }

    /**
     * Runs after a version reply or once read progress passes 99. The device-name part runs only
     * when the version reply supplied a non-empty name. The MSG_SHOWMENU handler clears isDirty
     * right after this call.
     */
    private void showMenuAll() {

        UI_WriteToolbar.setVisibility(View.VISIBLE);
        if (allConfig.deviceName != null && !allConfig.deviceName.equals("")) {
            UI_Textview_Circle.setText("Config Synced") ;
            allConfig.isDirty = true;
            UI_btnWrite.setAlpha(1);
            UI_Textview_DeviceName.setText("Device ver.: " + allConfig.deviceName);
            UI_btnWrite.setEnabled(true);
        }
        allConfig.isLoaded = true;
        showMenuItem(R.id.nav_2d, true);

        showMenuItem(R.id.nav_93128, true);
        showMenuItem(R.id.nav_c39, true);

        showMenuItem(R.id.nav_codebar, true);

        showMenuItem(R.id.nav_general, true);
        showMenuItem(R.id.nav_gs1, true);
        showMenuItem(R.id.nav_i25, true);

        showMenuItem(R.id.nav_plessey, true);
        showMenuItem(R.id.nav_upcean, true);
    }

    /**
     * Leaves the toolbar visible and the drawer items unchanged, but dims the write button and
     * marks the config unloaded. The write button then answers with "Read config first."
     */
    private void hideMenuAll() {
        UI_WriteToolbar.setVisibility(View.VISIBLE);
        UI_btnWrite.setAlpha(0.3f);
        UI_Textview_Circle.setText("Config Not Synced") ;
        allConfig.isDirty = true;

        UI_Textview_DeviceName.setText(R.string.text_model_not_loaded);
        allConfig.isLoaded = false;
    }


    void setUSBReadLoop(){
        // The USB helper is created only once; this single response handler receives every reply.
        if (masronUsbLib == null)
            masronUsbLib = new MelmetorUsbLib(getActivity());

        final String TMP_PREF_R1 = "{M ASKR1}";

        masronUsbLib.setOnResponse(new MelmetorUsbLib.OnResponse() {
            @Override
            public void onResponse(byte[] buffer) {
                if (buffer != null) {
                    String results = new String(buffer);
                    Log.d(TAG2, "callback = " + results);

                    // acknowledgement of a write command
                    if (results.indexOf("WOK") >=0 ||
                            results.indexOf("WN") >=0) {
                        // An acknowledgement that also contains "M CMD" jumps the count to the
                        // total so the bar reaches 100%. Any other acknowledgement counts as one
                        // command.
                        if (results.indexOf("M CMD") >=0) {
                            progress_write = progress_write_total;
                        }else{
                            progress_write += 1;

                        }
                        handler.sendEmptyMessage(MSG_PROGRESS_WRITE);
                        return;
                    }

                    if (results.equals(TMP_PREF_R1)) {
                        progress = 200;
                    }
                    // Replies carry a seven-character header such as "{ABA00?" or "{MS012?" plus a
                    // closing brace, and both are stripped. For example, "{ABA00?01,x;02,y}" gives
                    // "01,x;02,y".
                    String codes = results.substring(7, results.length() - 1);
                    // For "{M VER=X1}" the device name becomes "X1".
                    if (results.startsWith("{M VER=")) {
                        allConfig.deviceName = results.substring(7, results.length() - 1);
                        handler.sendEmptyMessage(MSG_SHOWMENU);

                        return;
                    }

                    String code;
                    // MS replies are keyed on five characters, such as "MS012". Others use the
                    // two-letter prefix plus "0", so "{ABA00?..." gives "AB0".
                    if (results.startsWith("{MS")) {
                        code =  results.substring(1,6);
                    }else{
                        code =  results.substring(1,3)+"0";
                    }
                    Log.d(TAG2, "callback code = "+code);
                    Log.d(TAG2, "callback data = "+codes);
                    String[] retcodes = codes.split(";");
                    if (retcodes!=null) {
                        for (int j = 0; j < retcodes.length; j++) {
                            Log.d(TAG2, String.format("setPref: %s%s =================(%d) ", code,
                                    retcodes[j], j));
                            // String.split drops trailing empty strings, so "05," would lose its
                            // empty value. Appending N/A keeps two elements.
                            if (retcodes[j].endsWith(","))
                                retcodes[j] = retcodes[j] + "N/A";
                            String[] prefCodes = retcodes[j].split(",");

                            // The key is the code plus the entry's first field: "AB0" plus "01"
                            // gives "AB001". The whole split array is passed as the values.
                            allConfig.setPrefValues(code + prefCodes[0], prefCodes);
                            // One progress message is sent per entry. handleMessage reads the
                            // library's readProgress rather than counting these messages.
                            handler.sendEmptyMessage(MSG_PROGRESS_READ);
                        }
                    }

                }
            }
        });
    }

    void setCircle(View root){

        circularProgressBar = root.findViewById(R.id.circularProgressBar);
        // Max of 100 matches the percentages that handleMessage feeds in.
        circularProgressBar.setProgressMax(100);
        circularProgressBar.setProgressBarColorDirection(CircularProgressBar.GradientDirection.TOP_TO_BOTTOM);
        circularProgressBar.setBackgroundProgressBarColorStart(Color.WHITE);
        circularProgressBar.setBackgroundProgressBarColorEnd(Color.parseColor("#D0D0D0"));
        circularProgressBar.setBackgroundProgressBarColorDirection(CircularProgressBar.GradientDirection.BOTTOM_TO_END);
        circularProgressBar.setProgressBarWidth(14f); // in DP
        circularProgressBar.setBackgroundProgressBarWidth(14f); // in DP
        circularProgressBar.setRoundBorder(true);
        circularProgressBar.setStartAngle(180f);
        circularProgressBar.setProgressDirection(CircularProgressBar.ProgressDirection.TO_RIGHT);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Drops pending messages, including a delayed MSG_WRITEOK, so none of them touch views
        // after they are destroyed.
        handler.removeCallbacksAndMessages(null);

        context.unregisterReceiver(receiver);
    }
    public void saveAllConfig(){
        // Printing happens only after a successful load.
        if (allConfig.isLoaded)
            allConfig.printAll();
    }

    public void usbCMDSave(MelmetorUsbLib usb, String cmd){
        // Does nothing when the device is absent, so progress_write_total counts only commands
        // really sent.
        if (usb.isDeviceExist()) {
            progress = 0;
            progress_write_total++;
            usb.WriteUSB(cmd.getBytes());
        }
    }

    private void usbCMDLoad(){
        if (masronUsbLib.isDeviceExist()) {
            UI_Textview_Circle.setText("Loading..");

            progress = 0;
            // The version query goes first so its reply sets the device name; replies to the ALL
            // query then fill the config entries.
            masronUsbLib.WriteUSB("{M VER?}".getBytes());
            masronUsbLib.WriteUSB("{M ALL?}".getBytes());
        }else {
            showWarning();
        }

    }

    private void usbCMDLoadConfig(MelmetorUsbLib usb){
        // Same as usbCMDLoad but asks with DEF? instead of ALL?. It checks and writes through
        // masronUsbLib, not through the usb argument.
        if (masronUsbLib.isDeviceExist()) {
            UI_Textview_Circle.setText("Loading..");

            progress = 0;
            masronUsbLib.WriteUSB("{M VER?}".getBytes());
            masronUsbLib.WriteUSB("{M DEF?}".getBytes());
        }else {
            showWarning();
        }

    }

    public void usbCMDUpdate(MelmetorUsbLib usb){
        if (usb.isDeviceExist()) {
            // Sent after a multi-command write. It is not counted in progress_write_total.
            usb.WriteUSB("{M SAVE}".getBytes());
        }else{
            showWarning();
        }
    }

    public void usbCMDSetDefault(MelmetorUsbLib usb){
        if (usb.isDeviceExist()) {
            usb.WriteUSB("{M DEFW}".getBytes());
        }else{
            showWarning();
        }
    }

    private void setReadButton(View root){
        Button btn = root.findViewById(R.id.btnreadlall);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usbCMDLoad();
            }
        });
    }

    private void setLoadButton(View root){
        Button btn = root.findViewById(R.id.btnloaddefault);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usbCMDLoadConfig(masronUsbLib);
            }
        });
    }

    private void setResetButton(View root){
        UI_btnReset = root.findViewById(R.id.btn_resetall);
        UI_btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usbCMDSetDefault(masronUsbLib);

                UI_Textview_Circle.setText("Config not Synced");
                longToast("RESET is done. \r\nStart to load settings from the device..");

                // The reload runs 200 ms after the DEFW command. This Handler is separate from the
                // fragment's, so onDestroyView does not cancel it.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        usbCMDLoadConfig(masronUsbLib);
                    }
                }, 200);
            }
        });
    }

    private void setWriteButton(View root){
        UI_btnWrite = root.findViewById(R.id.btnwriteall);
        UI_btnWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!allConfig.isLoaded) {
                    toast("Read config first.");
                    return;
                }
                if (!masronUsbLib.isDeviceExist()) {
                    showWarning();
                    return;
                }
                String codeCombin = "";
                String lastcode = "";
                String codeTmp="";
                String codeLast = "";
                boolean lastdirty = false;
                progress_write_total = 0;
                progress_write = 0;
                progress_fired = false;
                UI_Textview_Circle.setText("Writing..");
                // values sharing the same code prefix are combined into one USB command
                for (String code: allConfig.writeCmds) {

                    // MS codes are filtered by their fourth and fifth characters read as a number,
                    // so "MS012" gives 12. An empty filter lets every code through.
                    if (code.startsWith("MS")){
                        String tmpcode = code.substring(3, 5);
                        int filter = Integer.parseInt(tmpcode);
                        if (msaFilter.size()>0 && !msaFilter.contains(filter))
                            continue;

                    }

                    AllConfig.ReaderPref pref = allConfig.getPref(code);
                    ArrayList<String> cmds = pref.propertyCurrentValue;

                    Log.d(TAG2, "configTable: write code="+code+" ("+cmds.size()+")");
                    codeTmp ="";
                    int len = code.length();
                    // Values are joined with commas, and an empty value still keeps its field.
                    // Then the trailing comma is dropped and the code's last two characters go in
                    // front. For code "AB01" with values x, "", y, this gives "01,x,,y;".
                    for (String s : cmds) {
                        if (s.equals("")){
                            codeTmp = codeTmp + ",";
                        }else{
                            codeTmp = codeTmp + s + ",";
                        }

                    }
                    codeTmp=codeTmp.substring(0,codeTmp.length()-1);
                    codeTmp= code.substring(len-2, len)+","+codeTmp+";";

                    // A code sharing the previous prefix joins the current group. A new prefix
                    // flushes the group as one command, so only adjacent codes in writeCmds get
                    // grouped.
                    if (code.startsWith(lastcode) || lastcode=="") {
                        codeCombin = codeCombin + codeTmp;
                    }else{
                        // Two-letter prefixes are padded to five characters, so "AB" becomes
                        // "ABA00". That gives "{ABA00?01,x,,y;02,z}" once the last ";" becomes
                        // "}".
                        if (lastcode.length()<5){
                            lastcode = lastcode+"A00";
                        }
                        codeLast = codeCombin.substring(0, codeCombin.length() - 1) + "}";
                        Log.d(TAG2, "Writing..configTable: write code={"+lastcode+"?"+codeLast+" "+lastdirty);
                        usbCMDSave(masronUsbLib, "{" + lastcode + "?" + codeLast);
                        // lastdirty is only logged.
                        lastdirty = pref.dirty;

                        codeCombin = codeTmp;
                    }

                    // The group prefix is five characters for MS codes and two otherwise, the same
                    // lengths the reply parsing uses.
                    if (code.startsWith("MS")){
                        lastcode = code.substring(0,5);
                    }else {
                        lastcode = code.substring(0, 2);
                    }
                }

                // nothing to send when every code was filtered out
                if (!codeCombin.isEmpty()) {
                    codeCombin = codeCombin.substring(0, codeCombin.length() - 1) + "}";

                    Log.d(TAG2, "Writing..configTable: write code={"+lastcode+"?"+codeCombin+" "+lastdirty);
                    usbCMDSave(masronUsbLib,"{"+lastcode+"?"+codeCombin);
                }

                // With more than two commands sent, a SAVE is issued and completion is tracked
                // through acknowledgements. Otherwise the write is reported done at once.
                if (progress_write_total > 2){
                    UI_Textview_Circle.setText("Writing..");
                    circularProgressBar.setProgress(0f);
                    usbCMDUpdate(masronUsbLib);

                    Log.d(TAG2, "Writing..progress>2");
                }else {
                    toast("Writing..The update is done");
                    UI_Textview_Circle.setText("Config Synced.");
                    allConfig.isDirty = false;
                    UI_btnWrite.setAlpha(1);
                    circularProgressBar.setProgress(100);
                    Log.d(TAG2, "Writing..configTable: nothing to update or show");
                }

            }
        });
    }

    /**
     * The device-missing branches of load, update, reset and write come here, resetting the screen
     * to the unloaded state.
     */
    private void showWarning(){
        hideMenuAll();
        toast("Read error, check USB connection or permission first.");
    }

    void toast(String msg){
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
    void longToast(String msg){
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    private void setupReceiver(){
        // The receiver only logs broadcasts for ACTION_USB_PERMISSION.
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG2, "Reveiver USB permission");
            }
        };

        getContext().registerReceiver(receiver, new IntentFilter(ACTION_USB_PERMISSION));
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOADMETA:
                Log.d(TAG2, "table reload");
                break;
            case MSG_SHOWMENU:
                // MSG_SHOWMENU may arrive more than once in a read, from the version reply and
                // again when progress passes 99.
                showMenuAll();
                // a read has just filled the config from the device
                allConfig.isDirty = false;
                break;
            case MSG_WRITEOK:
                toast("The update is done");
                UI_Textview_Circle.setText("Config Synced");
                allConfig.isDirty = false;
                UI_btnWrite.setAlpha(1);
                UI_btnWrite.setEnabled(true);

                break;
            case MSG_PROGRESS_READ:
                Log.d(TAG2, "r circle = "+masronUsbLib.readProgress);
                circularProgressBar.setProgressWithAnimation(masronUsbLib.readProgress, 1L);


                // Reaching 100% of the read shows the menu and clears isDirty through
                // MSG_SHOWMENU.
                if (masronUsbLib.readProgress>99)
                    handler.sendEmptyMessage(MSG_SHOWMENU);
                break;
            case  MSG_PROGRESS_WRITE:
                // Integer percentage of acknowledged commands. With 20 sent, 19 gives 95 and does
                // not fire, while 20 gives 100 and schedules MSG_WRITEOK once, one second later. A
                // zero total yields 0 to avoid dividing by zero.
                int p = progress_write_total==0?0:progress_write*100 / progress_write_total;
                Log.d(TAG2, "progress_write_total = "+progress_write+":"+progress_write_total+ " ("+p+"%)");
                if (progress_write_total > 2) {
                    if (!progress_fired && p>95 && p<=100){
                        progress_fired = true;
                        handler.sendEmptyMessageDelayed(MSG_WRITEOK, 1000);
                    }
                    circularProgressBar.setProgressWithAnimation(p, 100L);
                }else {
                    // For two or fewer commands the bar is simply shown full.
                    circularProgressBar.setProgressWithAnimation(100, 1L);
                }
            default:
                break;
        }
        // Returning false also lets the Handler's own handleMessage run, which is not overridden
        // here.
        return false;
    }
}
