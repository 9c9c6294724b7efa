/*
 * Shows a second log list, paged by its own LogAdapter over a list created in onCreate. Entries
 * arrive through appendLogs, and hideProgressBar removes the loading indicator when the caller
 * decides loading is over. Unlike the full log list, this fragment has no export or mail actions
 * and does not track a highest log number.
 */
package logs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.siemens.configapp.R;

import adapters.LogAdapter;
import log.LogEntry;

public class PendingLogFragment extends BaseFragment {
    private static final String TAG = "c";
    private ListView logListView;
    /**
     * The same list instance goes to the adapter, so appends become visible after
     * notifyDataSetChanged.
     */
    private List logs;

    private LogAdapter adapter;
    /**
     * Only the first appendLogs batch calls notifyDataSetChanged.
     */
    private boolean firstListUpdate = true;
    private int scrollPosition;
    private TextView loadedLabel;
    private Button nextButton;
    private Button prevButton;
    private ProgressBar progressBar;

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
     * Needs an attached activity and a created view, since it uses getActivity() and progressBar
     * without null checks.
     */
    public void hideProgressBar() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        logs = new ArrayList<LogEntry>();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_log_sub_pending, container, false);

        // get views
        logListView = rootView.findViewById(R.id.logListPen);
        // Paging is handled entirely by the adapter; this class reads its page bounds and hasNext
        // and hasPrevious to update the buttons and label.
        adapter = new LogAdapter(getContext(),
                R.layout.fragment_log_list_item, logs);
        logListView.setAdapter(adapter);

        loadedLabel = rootView.findViewById(R.id.lblLoadedMessagesPen);
        nextButton = rootView.findViewById(R.id.btnNextPen);
        prevButton = rootView.findViewById(R.id.btnPrevPen);
        progressBar = rootView.findViewById(R.id.pbLoading);

        scrollPosition = 0;

        // Page changes update only the buttons and the range label.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.showNextPage();
                        updateNavButtons();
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
                        loadedLabel.setText(getString(R.string.fragment_log_sub_all_displayed_messages) + " " + adapter.getLowestLogNumber() + " ... " + adapter.getHighestLogNumber());
                    }
                });
            }
        });

        updateNavButtons();
        super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    /**
     * Needs an attached activity and a built view. The label is rewritten for every batch, but the
     * adapter is notified only on the first one.
     */
    public void appendLogs(List logList) {
        logs.addAll(logList);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNavButtons();
                // The range comes from the adapter's current page, not from the total number of
                // entries in the list.
                loadedLabel.setText(getString(R.string.fragment_log_sub_all_displayed_messages) + " " + adapter.getLowestLogNumber() + " ... " + adapter.getHighestLogNumber());
                if (firstListUpdate) {
                    firstListUpdate = false;
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
