/*
 * Shows device log entries ten at a time and fetches more over BLE on demand. loadData queues a
 * get10Log command, and Next queues nextLogs once its page lies past the loaded entries.
 * onCmdFinished parses each reply's JSON into LogEntry objects, appends them to the shared logs
 * list and redraws the page at currentStart on the UI thread. Next and Prev move currentStart by
 * ten and refill the adapter from logs, and the mail button exports every loaded entry.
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
import com.siemens.configapp.AppConfig;
import com.siemens.configapp.activity.details.adapter.LogListAdapter;
import log.LogEntry;
import com.siemens.configapp.tracking.Tracker;
import export.LogExporter;
import com.siemens.lib_ble_v2.BleCommand;
import com.siemens.configapp.activity.details.command.CommandEvent;
import com.siemens.configapp.activity.details.command.CommandRequest;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class LogSubAllFragment extends BaseSettingsFragment
{
    private ListView logList;
    private LogListAdapter logAdapter;
    private Button nextButton;
    private Button prevButton;
    private Button mailButton;
    private TextView loadedMessagesLabel;
    /**
     * Every entry received so far, in arrival order; only onCmdFinished adds to it and nothing
     * here removes from it.
     */
    private List<LogEntry> logs;
    /**
     * Index in logs of the first row shown; every change moves it in steps of ten, so it stays a
     * multiple of ten.
     */
    private int currentStart;

    @Keep
    public static CharSequence getTitle(Context ctx)
    {
        return ctx.getString(R.string.detail_activity_log_sub_all_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        logs = new ArrayList<>();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_log_sub_all, container, false);
        logList = rootView.findViewById(R.id.logList);
        logAdapter = new LogListAdapter(context, R.layout.fragment_log_list_item);
        logList.setAdapter(logAdapter);
        loadedMessagesLabel = rootView.findViewById(R.id.lblLoadedMessages);
        nextButton = rootView.findViewById(R.id.btnNext);
        prevButton = rootView.findViewById(R.id.btnPrev);
        mailButton = rootView.findViewById(R.id.btnMail);
        // Only the page position is reset here; logs keeps its entries, so a recreated view pages
        // over what was already received.
        currentStart = 0;

        mailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With nothing loaded the button does nothing.
                if (logs.isEmpty()) return;
                // The full logs list is exported, not only the visible page, and only a SENT
                // result is tracked.
                LogExporter.export(context, logs, device, new LogExporter.ExportListener()
                {
                    @Override
                    public void onStarted() {}

                    @Override
                    public void onResult(LogExporter.ExportResult result)
                    {
                        if(result == LogExporter.ExportResult.SENT)
                            Tracker.INSTANCE.logMailSent();
                    }

                    @Override
                    public void onError() {}
                });
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // past the loaded entries: fetch the next block from the device
                currentStart = currentStart + 10;
                // Example: with 20 entries loaded, Next on the second page moves currentStart from
                // 10 to 20, which is not below the size, so nextLogs is queued and the page is
                // drawn later by onCmdFinished, which relies on this advanced start.
                if(currentStart >= logs.size())
                {
                    addCommand(new CommandRequest(device, BleCommand.nextLogs.getName(), listener ));
                    showProgressDialog(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
                    executeCommands();
                    return;
                }
                logAdapter.clear();
                // The end bound is the smaller of currentStart + 10 and logs.size(), so a last
                // page can be short: 25 entries at start 20 shows indexes 20 to 24.
                for (int i = currentStart; i < (logs.size() > currentStart + 10 ? (currentStart + 10) : logs.size()); i++)
                {
                    if(logs.get(i) != null)
                    {
                        String time = logs.get(i).getTimeText();
                        // Only this path adds the entry ID to the time text; Prev and the reply
                        // redraw show the time alone.
                        String logId = " [ID: " + logs.get(i).getId() + "]";
                        logAdapter.add(new LogListAdapter.LogListItem(
                                context, AppConfig.statusIcons.get(logs.get(i).getSeverity()),
                                logs.get(i).getMessage(getContext()),
                                time + logId,
                                logs.get(i).getStatusString() + " " + logs.get(i).getSeveritySymbol()));
                    } else {
                        nextButton.setEnabled(false);
                    }
                }
                logAdapter.notifyDataSetChanged();
                // The range is 1-based; its upper end is currentStart + 10 if logs.size() exceeds
                // currentStart + 9, else the size, so 25 entries at start 20 read [21 ... 25].
                loadedMessagesLabel.setText(getString(R.string.fragment_log_sub_all_loaded_messages) + logs.size() + "   [" + (currentStart + 1) + " ... "+ (logs.size() > currentStart + 9 ? (currentStart + 10) : logs.size()) + "]");
                // After a local Next the start is at least 10, so there is a page to go back to.
                prevButton.setEnabled(true);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                currentStart = currentStart - 10;
                // Clamps at the first page; landing on exactly 0 also disables Prev, since nothing
                // comes before it.
                if (currentStart <= 0)
                {
                    currentStart = 0;
                    prevButton.setEnabled(false);
                }
                logAdapter.clear();
                // The page just left lies after this one, so Next is available again.
                nextButton.setEnabled(true);
                for (int i = currentStart; i < (logs.size() > currentStart + 10 ? (currentStart + 10) : logs.size()); i++)
                {
                    logAdapter.add(new LogListAdapter.LogListItem(context, AppConfig.statusIcons.get(logs.get(i).getSeverity()), logs.get(i).getMessage(getContext()), logs.get(i).getTimeText(), logs.get(i).getStatusString() + " " + logs.get(i).getSeveritySymbol()));
                }
                logAdapter.notifyDataSetChanged();
                loadedMessagesLabel.setText(getString(R.string.fragment_log_sub_all_loaded_messages) + logs.size() + "   [" + (currentStart + 1) + " ... "+ (logs.size() > currentStart + 9 ? (currentStart + 10) : logs.size()) + "]");
            }
        });
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    protected void loadData()
    {
        // First fetch: the get10Log reply is handled in onCmdFinished, which fills logs and draws
        // the page at currentStart.
        addCommand(new CommandRequest(device, BleCommand.get10Log.getName(), listener ));
        showProgressDialog(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
        executeCommands();
    }

    @Override
    public void onCmdFinished(CommandEvent cmdEvent, String cmdName, Object result)
    {
        String dbgMsg = "onCmdFinished: " + cmdName + (String) result;
        // A null result changes nothing, and currentStart is not stepped back, so a Next whose
        // fetch returned null keeps its advanced start.
        if(result != null)
        {
            if(cmdName.equals(BleCommand.get10Log.getName()) || cmdName.equals(BleCommand.nextLogs.getName()))
            {
                // The size before parsing tells whether this reply added any entry.
                int oldLogSize = logs.size();
                JsonReader reader = new JsonReader(new StringReader((String)result));
                try {
                    // Expected shape is {"<command name>": {"log": {...}, "log": {...}}}, or from
                    // API 5 on {"<command name>": [{...}, {...}]}. Reading it as a stream keeps
                    // every repeated "log" key.
                    reader.beginObject();
                    // If the top-level key is neither command name, the reply is left unread and
                    // neither the page nor currentStart changes.
                    String name = reader.nextName();
                    if (name.equals(BleCommand.get10Log.getName()) || name.equals(BleCommand.nextLogs.getName()))
                    {
                        // One peek picks the reply shape, and the same flag closes the matching
                        // container after the loop.
                        boolean array = reader.peek() == JsonToken.BEGIN_ARRAY;
                        if (array) reader.beginArray(); else reader.beginObject();
                        while (reader.hasNext()) {
                            // In the array shape every element is read as a log object without a
                            // key.
                            name = array ? "log" : reader.nextName();
                            if (name.equals("log")) {
                                reader.beginObject();
                                LogEntry newEntry = new LogEntry(reader);
                                reader.endObject();
                                // Entries whose ID is 0 are dropped, so a reply holding only such
                                // entries counts as adding nothing.
                                if(newEntry.getId() != 0)
                                    logs.add(newEntry);
                            }
                        }
                        if (array) reader.endArray(); else reader.endObject();
                        for (int i = 0; i < logs.size(); i++) {
                            String logEntry = "log " + i + ": [id: " + logs.get(i).getId() + " val1: " + logs.get(i).getVal1() + " val2: " + logs.get(i).getVal2() + " time: " + logs.get(i).getTimeText() + "]";
                        }
                        if(logs.size() != oldLogSize)
                        {
                            // View updates are posted to the UI thread. After a Next fetch,
                            // currentStart already points at the first new entry: with 20 entries
                            // held and start 20, a reply of 10 shows [21 ... 30] and enables Prev.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    logAdapter.clear();
                                    // Next stays usable after any fetch that added entries; only a
                                    // null slot in the page turns it off.
                                    nextButton.setEnabled(true);
                                    for (int i = currentStart; i < (logs.size() > currentStart + 10 ? (currentStart + 10) : logs.size()); i++) {
                                        if (logs.get(i) != null) {
                                            logAdapter.add(new LogListAdapter.LogListItem(context, AppConfig.statusIcons.get(logs.get(i).getSeverity()),
                                                    logs.get(i).getMessage(getContext()), logs.get(i).getTimeText(),
                                                    logs.get(i).getStatusString() + " " + logs.get(i).getSeveritySymbol()));
                                        } else {
                                            nextButton.setEnabled(false);
                                        }
                                    }
                                    logAdapter.notifyDataSetChanged();
                                    loadedMessagesLabel.setText(getString(R.string.fragment_log_sub_all_loaded_messages)
                                            + logs.size() + "   [" + (currentStart + 1) + " ... "
                                            + (logs.size() > currentStart + 9 ? (currentStart + 10) : logs.size()) + "]");
                                    // Prev is only enabled here, never disabled, so on the first
                                    // page it keeps whatever state it had.
                                    if(currentStart > 0) prevButton.setEnabled(true);
                                }
                            });
                        } else {
                            // nothing new arrived: step back to the last loaded block
                            currentStart = currentStart - 10;
                        }
                        // With no entries at all the label shows a count of 0 and no range.
                        if(logs.size() == 0)
                            loadedMessagesLabel.setText(getString(R.string.fragment_log_sub_all_loaded_messages) + " 0");
                    }
                } catch (IOException e) {
                    // A parse error skips the redraw; entries appended before it stay in logs and
                    // show on the next page change.
                    e.printStackTrace();
                    // Next advanced the start before asking for more: step back to the shown block.
                    if(cmdName.equals(BleCommand.nextLogs.getName()) && currentStart >= 10)
                        currentStart = currentStart - 10;
                }
            }
        }
    }
}
