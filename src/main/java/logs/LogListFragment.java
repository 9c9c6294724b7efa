/*
 * Shows the device's log entries in pages through LogAdapter and exports them through LogExporter
 * when the mail button is used. An outside caller supplies data: appendLogs adds each batch of
 * entries to a list that the adapter shares, and finishLoading marks the load as complete.
 * Choosing "all" before loading completes opens a progress dialog and sets a pending flag;
 * finishLoading then runs the progress up to 100 and starts the full export. Choosing "loaded"
 * requests logs from the device and exports the first highestLog entries. The page controls and
 * the label follow the adapter's current page.
 */
package logs;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.siemens.configapp.R;

import adapters.LogAdapter;
import app.dialog.ExportLogsDialog;
import app.dialog.ExportProgressDialog;
import export.LogExporter;
import log.LogEntry;
import regulatory.InactivityTimer;

public class LogListFragment extends BaseFragment {
    private static final String TAG = "a";
    private ListView logListView;
    /**
     * The adapter receives this same list instance, so adding to or clearing it followed by
     * notifyDataSetChanged changes what is shown.
     */
    private List logs;

    private LogAdapter adapter;
    /**
     * Cleared on the first onResume, so that resume empties the list once.
     */
    private boolean initialLoad = true;
    /**
     * Only the first appendLogs batch refreshes the adapter and the page label.
     */
    private boolean firstListUpdate = true;
    private boolean loadingFinished = false;
    /**
     * Set when the user asks to export everything before finishLoading has run; finishLoading
     * reads it to start that export.
     */
    private boolean progressPending = false;
    private TextView loadedLabel;
    private Button nextButton;
    private Button prevButton;
    private Button mailButton;
    /**
     * Progress is 0.4 per loaded entry, so 100 entries show 40 and 250 entries reach 100.
     */
    private ExportProgressDialog progressDialog3;
    /**
     * The largest log number shown on any page so far; it never decreases, and exportLogsUpTo uses
     * it as an entry count.
     */
    private int highestLog = 0;
    /**
     * Holds a disable request that arrives before the view exists; onCreateView applies it.
     */
    private boolean mailDisabled = false;

    private void updateNavButtons() {
        if (adapter.hasNext()) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }

        if (adapter.hasPrevious()) {
            prevButton.setEnabled(true);
        } else {
            prevButton.setEnabled(false);
        }
    }

    /**
     * Shows the shared loading dialog and stops the inactivity timeout on the UI thread, then
     * exports the whole list; the dialog is closed on both result and error.
     */
    private void exportAllLogs() {
        new StringBuilder().append("exporting logs, log size: ").append(logs.size());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
                InactivityTimer.getInstance().stopTimeout();
                LogExporter.export(getContext(), logs, service, new LogExporter.ExportListener() {
                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onResult(LogExporter.ExportResult result) {
                        // The callback's thread is not known here, so dismissal is posted to the
                        // UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * Exports only the first max entries through a subList view of the list; max must be between 0
     * and logs.size(), or subList throws. Example: with 120 entries and max 50, entries 0 to 49
     * are exported.
     */
    private void exportLogsUpTo(int max) {
        new StringBuilder().append("exporting logs, max ").append(max);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
                InactivityTimer.getInstance().stopTimeout();
                LogExporter.export(getContext(), logs.subList(0, max), service, new LogExporter.ExportListener() {
                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onResult(LogExporter.ExportResult result) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                            }
                        });

                        if (result == LogExporter.ExportResult.NO_PERMISSION) {

                        }
                    }

                    @Override
                    public void onError() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * Keeps the running maximum: after viewing logs up to 50 and paging back to a page ending at
     * 25, highestLog stays 50.
     */
    private void updateHighestLog() {
        if (adapter.getHighestLogNumber() > highestLog)
            highestLog = adapter.getHighestLogNumber();
        new StringBuilder().append("highest log is ").append(highestLog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created once per fragment instance and handed to the adapter in onCreateView.
        logs = new ArrayList<LogEntry>();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_log_sub_all, container, false);

        // get views
        logListView = rootView.findViewById(R.id.logList);
        adapter = new LogAdapter(getContext(),
                R.layout.fragment_log_list_item, logs);
        logListView.setAdapter(adapter);

        loadedLabel = rootView.findViewById(R.id.lblLoadedMessages);
        nextButton = rootView.findViewById(R.id.btnNext);
        prevButton = rootView.findViewById(R.id.btnPrev);
        // These views must be found before the listeners below are attached and before
        // updateNavButtons reads the buttons.
        mailButton = rootView.findViewById(R.id.btnMail);
        // The activity's loadLogs is already running; its results arrive through appendLogs and
        // finishLoading.
        if (mailDisabled)
            mailButton.setEnabled(false);

        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing loaded, the click opens no dialog.
                if (logs.isEmpty()) {
                    return;
                }
                ExportLogsDialog.ExportLogsBuilder builder = new ExportLogsDialog.ExportLogsBuilder(getContext());
                builder
                        .setAllListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Exports now if loading is complete; otherwise opens a progress
                                // dialog based on the current count and sets progressPending so
                                // finishLoading starts the export.
                                if (loadingFinished) {
                                    exportAllLogs();
                                } else {
                                    progressDialog3 = new ExportProgressDialog(getContext());
                                    progressDialog3.show();
                                    progressDialog3.setProgress((int) (logs.size() * 0.4));
                                    progressPending = true;
                                }
                            }
                        })
                        .setLoadedListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Asks the device for logs, then exports at once up to highestLog,
                                // using the entries already in the list.
                                service.requestLogs();

                                exportLogsUpTo(highestLog);
                            }
                        });
                builder.build().show();
            }
        });


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click already runs on the UI thread, so runOnUiThread runs this immediately.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.showNextPage();
                        updateNavButtons();
                        // Moving forward can show higher log numbers, so the maximum is updated
                        // after each page change.
                        updateHighestLog();
                        loadedLabel.setText(getString(R.string.fragment_log_sub_all_displayed_messages) + " " + adapter.getLowestLogNumber() + " ... " + adapter.getHighestLogNumber());
                    }
                });
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.showPreviousPage();
                        updateNavButtons();
                        updateHighestLog();
                        loadedLabel.setText(getString(R.string.fragment_log_sub_all_displayed_messages) + " " + adapter.getLowestLogNumber() + " ... " +
                                adapter.getHighestLogNumber());
                    }
                });
            }
        });

        // Sets the buttons for the list as it is when the view is built, which may be empty.
        updateNavButtons();
        super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // clearLogs posts to the UI thread, and onResume already runs there, so the list is empty
        // before the label check below; the first resume therefore shows a count of 0.
        if (initialLoad) {
            initialLoad = false;
            clearLogs();

        }
        if (logs == null || logs.isEmpty()) {
            loadedLabel.setText(getString(R.string.fragment_log_sub_all_displayed_messages) + " 0");
        } else {
            loadedLabel.setText(getString(R.string.fragment_log_sub_all_displayed_messages) + " " + adapter.getLowestLogNumber() + " ... " +
                    adapter.getHighestLogNumber());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public boolean isLoadingFinished() {
        return loadingFinished;
    }

    public boolean hasNoLogs() {
        return logs.isEmpty();
    }

    /**
     * Disables "next", empties the shared list, refreshes the adapter and shows the
     * loaded-messages text followed by the size, which is 0.
     */
    protected void clearLogs() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextButton.setEnabled(false);
                logs.clear();
                adapter.notifyDataSetChanged();
                loadedLabel.setText(getString(R.string.fragment_log_sub_all_loaded_messages) + logs.size());
            }
        });
    }

    /**
     * Marks loading complete. If an export-all is pending, it clears the device's log request,
     * then either animates the progress dialog or closes it and exports at once.
     */
    public void finishLoading() {
        loadingFinished = true;

        if (progressPending) {
            progressPending = false;
            service.clearLogRequest();

            // When the dialog is still showing below 100, progress rises by 1 every 10 ms until it
            // reaches 100 or the dialog closes; from 40 that takes 60 steps, about 600 ms.
            if (progressDialog3 != null && progressDialog3.isShowing() && progressDialog3.getProgress() < 100) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Created inside the UI-thread runnable, so the Handler is bound to the
                        // main looper and every step runs there.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog3.setProgress(progressDialog3.getProgress() + 1);
                                if (progressDialog3 != null && progressDialog3.isShowing() && progressDialog3.getProgress() < 100) {
                                    // reschedule this progress step, not the posting runnable
                                    final Runnable step = this;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.postDelayed(step, 10);
                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog3.dismiss();
                                        }
                                    });
                                    // Runs once the progress has stopped rising, after the
                                    // dismissal is posted.
                                    exportAllLogs();
                                }
                            }
                        }, 10);
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog3.dismiss();
                    }

                });
                exportAllLogs();
            }

        }
    }

    /**
     * Adds a batch to the shared list and calls toTableRow on each new entry on the caller's
     * thread. The list grows even when the fragment is detached, while UI updates run only when an
     * activity is present.
     */
    public void appendLogs(List logList) {
        logs.addAll(logList);

        for (Iterator<LogEntry> log = logList.iterator(); log.hasNext(); ) {
            log.next().toTableRow(getContext());
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateNavButtons();
                    new StringBuilder().append("log size: ").append(logs.size());
                    if (progressDialog3 != null && progressDialog3.isShowing())
                        progressDialog3.setProgress((int) (logs.size() * 0.4));
                    // Later batches only update the buttons and the progress; the adapter is not
                    // told of them here.
                    if (firstListUpdate) {
                        firstListUpdate = false;
                        adapter.notifyDataSetChanged();
                        updateHighestLog();
                        loadedLabel.setText(getString(R.string.fragment_log_sub_all_displayed_messages) + " " + adapter.getLowestLogNumber() + " ... " + adapter.getHighestLogNumber());
                    }

                }
            });
        }
        new StringBuilder().append("current Loaded: ").append(logs.size());
    }

    /**
     * Saves the flag for a view not yet built; if the button already exists, it is disabled on the
     * UI thread.
     */
    public void disableMailButton() {
        mailDisabled = true;
        if (mailButton != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mailButton.setEnabled(false);
                }
            });
        }
    }




}
