/*
 * Shows the pending log entries read from a BLE device, ten per page, with next and previous
 * buttons. loadData queues a get10Pen request. Its reply reaches onCmdFinished, which parses the
 * JSON, appends each entry to the shared list logs and redraws the page that starts at
 * currentStart. The next button moves currentStart forward by 10. If that page is not loaded yet,
 * it requests more with nextpens; otherwise it redraws from logs. The previous button only redraws
 * from logs. A reply that adds no entries undoes the forward move, so the click handlers and the
 * command callback must keep logs and currentStart consistent.
 */
package com.siemens.configapp.activity.details.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.siemens.configapp.R;
import com.siemens.configapp.activity.details.adapter.LogListAdapter;
import com.siemens.configapp.AppConfig;
import log.LogEntry;
import com.siemens.lib_ble_v2.BleCommand;
import com.siemens.configapp.activity.details.command.CommandEvent;
import com.siemens.configapp.activity.details.command.CommandRequest;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses rootView, context, device, listener, tag and the command queue helpers (addCommand,
 * executeCommands, showProgressDialog), all inherited from BaseSettingsFragment.
 */
public class LogSubPendingFragment extends BaseSettingsFragment {

    private LogListAdapter logAdapter;
    private ListView logListView;
    private Button nextButton;
    private Button prevButton;
    private TextView loadedMessagesLabel;
    /**
     * Index in logs of the first entry on the shown page. It only changes in steps of 10 or by
     * being reset to 0, so it stays a multiple of 10 and is clamped back to 0 whenever it drops
     * below.
     */
    private int currentStart;
    /**
     * Every entry received so far, in arrival order. It only grows, except for the rollback after
     * a reply that cannot be read.
     */
    private List<LogEntry> logs;

    @Keep
    public static CharSequence getTitle( Context context ){
        return context.getString( R.string.detail_activity_log_sub_pending_title );
    }

    /**
     * Callback after successful attach of the fragment.
     * Initializing member variables.
     *
     * @param savedInstanceState        if non-null, this fragment is being re-created from a previous saved state as given here
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A fresh list on each creation; savedInstanceState is not used to restore entries.
        logs = new ArrayList<LogEntry>();

        super.onCreate( savedInstanceState );

    }

    /**
     * Callback to create view hierarchy of the fragment and to assign callbacks commands for buttons.
     *
     * @param inflater                  LayoutInflater which can be used to inflate any views
     * @param container                 ViewGroup parent view that the fragment's UI should be attached to
     * @param savedInstanceState        If non-null, this fragment is being re-created from a previous saved state as given here
     * @return View                     the View for the fragment's layout (or the rootView)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_log_sub_pending, container, false);

        logListView = rootView.findViewById( R.id.logListPen);
        // The adapter holds only the visible page of at most ten rows and is cleared and refilled
        // from logs on every redraw.
        logAdapter = new LogListAdapter( context, R.layout.fragment_log_list_item );
        logListView.setAdapter( logAdapter );
        loadedMessagesLabel = rootView.findViewById(R.id.lblLoadedMessagesPen);

        nextButton = rootView.findViewById(R.id.btnNextPen);
        prevButton = rootView.findViewById(R.id.btnPrevPen );

        // Reset on each view creation, so a recreated view starts at the first page even though
        // logs keeps the entries loaded earlier.
        currentStart = 0;
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The move is made before the check, so the reply handler sees the requested page
                // start and can undo it if nothing new arrives.
                currentStart += 10;

                // Example: with 10 entries loaded and currentStart 0, a click gives 10, and 10 >=
                // 10 sends nextpens. The reply then draws from index 10, or steps back to 0 if it
                // brought no entries.
                if(currentStart >= logs.size()){
                    //there are more messages to load
                    addCommand( new CommandRequest( device, BleCommand.nextpens.getName(), listener));
                    showProgressDialog( getString( R.string.onboarding_progress_dlg_fetch_data_from_smabo_title ),
                            getString( R.string.onboarding_progress_dlg_fetch_data_from_smabo_message ));

                    executeCommands();
                }else{
                    //all messages here, no need for current network request...
                    logAdapter.clear();

                    String lTag = tag;

                    String lMessage = "mCurrentStart: " + currentStart + ", logs.size(): " + logs.size()
                            + ", end condition: " + (logs.size() > currentStart+10 ? currentStart+10 : logs.size());

                    // The end bound is min(currentStart + 10, logs.size()). With 23 entries and
                    // currentStart 20, only indices 20 to 22 are drawn.
                    for( int iLoop = currentStart; iLoop < (logs.size() > currentStart+10 ? currentStart+10 : logs.size()); iLoop++ ){

                        String lTag2 = tag;
                        String lMessage2 = "adding " + iLoop;

                        // Each row gets the icon for the entry's severity from
                        // AppConfig.statusIcons, the message text, the status string, and the time
                        // followed by the severity symbol.
                        logAdapter.add(new LogListAdapter.LogListItem(context, AppConfig.statusIcons.get(logs.get(iLoop).getSeverity()), logs.get(iLoop).getMessage(getContext()),
                                logs.get(iLoop).getStatusString(), logs.get(iLoop).getTimeText() + " " + logs.get(iLoop).getSeveritySymbol()) );
                    }

                    logAdapter.notifyDataSetChanged();
                    // The label shows the total count and a 1-based range; 23 entries at
                    // currentStart 20 read "23   [21 ... 23]".
                    loadedMessagesLabel.setText( getString(R.string.fragment_log_sub_all_loaded_messages) + logs.size() + "   [" + (currentStart+1) + " ... " + (logs.size() > currentStart+10 ? currentStart+10 : logs.size()) + "]" );
                    // This branch is reached only after a forward move from a value of at least 0,
                    // so currentStart is at least 10 and a previous page exists.
                    prevButton.setEnabled(true);
                }
            }
        } );

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentStart -= 10;

                // Clamping to 0 and disabling the button marks the first page; the redraw below
                // still runs, so a click at 0 just shows the first page again.
                if(currentStart <= 0){
                    currentStart = 0;
                    prevButton.setEnabled(false);
                }

                //no need for network request here
                logAdapter.clear();

                String lTag = tag;

                String lMessage = "mCurrentStart: " + currentStart + ", logs.size(): " + logs.size()
                        + ", end condition: " + (logs.size() > currentStart+10 ? currentStart+10 : logs.size());

                for( int iLoop = currentStart; iLoop < (logs.size() > currentStart+10 ? currentStart+10 : logs.size()); iLoop++ ){

                    String lTag2 = tag;
                    String lMessage2 = "adding " + iLoop;

                    logAdapter.add(new LogListAdapter.LogListItem(context, AppConfig.statusIcons.get(logs.get(iLoop).getSeverity()), logs.get(iLoop).getMessage(getContext()),
                            logs.get(iLoop).getStatusString(), logs.get(iLoop).getTimeText() + " " + logs.get(iLoop).getSeveritySymbol()) );
                }

                logAdapter.notifyDataSetChanged();
                loadedMessagesLabel.setText( getString(R.string.fragment_log_sub_all_loaded_messages) + logs.size() + "   [" + (currentStart+1) + " ... " + (logs.size() > currentStart+10 ? currentStart+10 : logs.size()) + "]" );
            }
        } );

        // Called after the listeners are set. Its return value is not used; the view inflated
        // above is returned.
        super.onCreateView( inflater, container, savedInstanceState );
        return rootView;
    }

    @Override
    protected void loadData(){
        // The first request of a session. Its reply is matched by name in onCmdFinished, as are
        // later nextpens replies.
        addCommand( new CommandRequest(device, BleCommand.get10Pen.getName(), listener ) );
        showProgressDialog( getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),
                getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

        executeCommands();
    }

    @Override
    public void onCmdFinished( CommandEvent commandEvent, String commandName, Object arg) {

        String lMessage = "onCmdFinished: " + commandName + ((String) arg);

        // Replies without a payload, or to other commands, leave logs and currentStart unchanged.
        if( arg == null ){
            return;
        }else if( !commandName.equals( BleCommand.get10Pen.getName() ) && !commandName.equals(BleCommand.nextpens.getName())){
            return;
        }else{
            // The count before parsing. It decides whether anything new arrived and marks where
            // the rollback after a read error starts.
            int before = logs.size();
            String lMessageX = "size before: " + before;

            JsonReader reader = new JsonReader( new StringReader((String) arg));
            try {
                reader.beginObject();
                String jsonCommand = reader.nextName();

                String lMessage2 = "name in JSON: " + jsonCommand;

                // The first name in the reply must be the command key. Its object holds "log"
                // members (from API 5 on, its array holds the entries), and each one becomes one
                // LogEntry appended to logs. Any other first name returns without a redraw.
                if( jsonCommand.equals( BleCommand.get10Pen.getName() ) || jsonCommand.equals(BleCommand.nextpens.getName())){
                    // The reply body may be an array of entry objects or an object of "log"
                    // members. In the array form every element is read as an entry without a name.
                    boolean array = reader.peek() == JsonToken.BEGIN_ARRAY;
                    if (array) reader.beginArray(); else reader.beginObject();
                    while (reader.hasNext()) {
                        String nameValuepair = array ? "log" : reader.nextName();
                        if(nameValuepair.equals( "log" )){
                            reader.beginObject();
                            // The LogEntry constructor reads the entry's fields from the reader,
                            // and endObject requires it to stop at the end of that object.
                            LogEntry logEntry = new LogEntry(reader);
                            reader.endObject();
                            logs.add(logEntry);
                        }
                    }
                    if (array) reader.endArray(); else reader.endObject();
                    for(int iLoop = 0; iLoop < logs.size(); iLoop++){
                        String lMessage4 = "log " + iLoop + ": [id: " + logs.get(iLoop).getId() +
                                            " val1: " +logs.get(iLoop).getVal1() + " val2: " + logs.get(iLoop).getVal2() +
                                            " time: " + logs.get(iLoop).getTimeText() + "]";
                    }
                }else{
                    return;
                }

                // A redraw is done only when entries were added. Views are touched inside
                // runOnUiThread so the work runs on the UI thread.
                if( logs.size() != before ){
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            logAdapter.clear();

                            String lTag = tag;

                            String lMessage = "mCurrentStart: " + currentStart + ", logs.size(): " + logs.size()
                                                + ", end condition: " + (logs.size() > currentStart+10 ? currentStart+10 : logs.size());

                            for( int iLoop = currentStart; iLoop < (logs.size() > currentStart+10 ? currentStart+10 : logs.size()); iLoop++ ){

                                String lTag2 = tag;
                                String lMessage2 = "adding " + iLoop;

                                logAdapter.add(new LogListAdapter.LogListItem(context, AppConfig.statusIcons.get(logs.get(iLoop).getSeverity()), logs.get(iLoop).getMessage(getContext()),
                                        logs.get(iLoop).getStatusString(), logs.get(iLoop).getTimeText() + " " + logs.get(iLoop).getSeveritySymbol()) );
                            }

                            logAdapter.notifyDataSetChanged();
                            loadedMessagesLabel.setText( getString(R.string.fragment_log_sub_all_loaded_messages) + logs.size() + "   [" + (currentStart+1) + " ... " + (logs.size() > currentStart+10 ? currentStart+10 : logs.size()) + "]" );
                            // The button is enabled here but never disabled, so its state is left
                            // as the click handlers set it.
                            if(currentStart > 0){
                                prevButton.setEnabled(true);
                            }
                        }
                    });
                }else{
                    // No new entries: the forward move of the next button is undone. With 20
                    // entries at currentStart 20, an empty nextpens reply goes back to 10. An
                    // empty first get10Pen reply goes from 0 to -10, which is clamped to 0.
                    currentStart -= 10;
                    if (currentStart < 0) {
                        currentStart = 0;
                    }
                }

                String lMessageXX = "logs.size() = " + logs.size();
                // With no entries the redraw branch never ran, so the label is set here to show a
                // count of zero.
                if(logs.size() == 0){
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            loadedMessagesLabel.setText(getString(R.string.fragment_log_sub_all_loaded_messages) + " 0");
                        }
                    });
                }

            } catch (IOException ex) {
                ex.printStackTrace();
                // The reply could not be read: entries taken from it are dropped and the advance
                // made by the next button is undone, so the page still shown stays consistent.
                logs.subList(before, logs.size()).clear();
                currentStart -= 10;
                if (currentStart < 0) {
                    currentStart = 0;
                }
            }
        }
    }
}
