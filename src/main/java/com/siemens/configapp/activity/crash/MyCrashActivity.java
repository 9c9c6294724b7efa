/*
 * Shows the details of a crash that arrive in the launching Intent, and lets the user mail the
 * crash summary before the process ends. onCreate reads the extras stored under the public key
 * constants: a cause Throwable whose message fills the cause view, a stack item count, and, for
 * each index, a text line and a serialized StackTraceElement. The elements feed CrashStackAdapter,
 * which binds one list row per frame and reuses rows through a cached holder. The close button
 * calls sendCrashReport, which hands the summary to a mail chooser and then calls System.exit(1).
 */
package com.siemens.configapp.activity.crash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.siemens.configapp.R;

public class MyCrashActivity extends Activity {

    /**
     * Every extra key starts with this prefix, so the code that builds the crash Intent must use
     * these same constants for onCreate to find its data.
     */
    public static final String KEY_CRASH_PREFIX = "com.siemens.configapp.";
    public static final String KEY_CRASH_SUMMARY = KEY_CRASH_PREFIX + "CRASH_SUMMARY";
    public static final String KEY_CRASH_INFO = KEY_CRASH_PREFIX + "CRASH_INFO";
    public static final String KEY_CRASH_STACK_ITEM_COUNT = KEY_CRASH_PREFIX + "CRASH_STACK_ITEM_COUNT";
    public static final String KEY_CRASH_CAUSE_OBJ = KEY_CRASH_PREFIX + "CRASH_CAUSE_OBJ";
    /**
     * Per-frame keys add an index suffix to this base: "_" + i for the text line and "_OBJ_" + i
     * for the serialized element, so frame 2 is read from CRASH_STACK_ITEM_2 and
     * CRASH_STACK_ITEM_OBJ_2 after the prefix.
     */
    public static final String KEY_CRASH_STACK_ITEM = KEY_CRASH_PREFIX + "CRASH_STACK_ITEM";
    private static final String TAG = "MyCrashActivity";


    private ListView listView;
    private TextView causeView;
    private Button closeButton;
    /**
     * Set in onCreate from KEY_CRASH_SUMMARY and sent as the mail body; it is null when the Intent
     * has no such extra.
     */
    private String crashSummary;
    private TextView causeTitleView;

    /**
     * Caches the five row TextViews in the row's tag, so a recycled row needs no further
     * findViewById lookups.
     */
    private class CrashItemHolder {
        TextView titleView;
        TextView fileView;
        TextView classView;
        TextView methodView;
        TextView lineView;
    }


    /**
     * Binds the frames array passed at construction, one row per element, so the row count is the
     * array length.
     */
    private class CrashStackAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private StackTraceElement[] stackElements;

        CrashStackAdapter(StackTraceElement[] stack, LayoutInflater inflater) {
            stackElements = stack;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return stackElements.length;
        }

        @Override
        public Object getItem(int i) {
            return stackElements[i];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View v;
            CrashItemHolder holder;
            // A null view means there is no row to recycle: the layout is inflated and its holder
            // is stored as the tag. Otherwise the holder is taken back from the tag of the
            // recycled row.
            if (view == null) {
                v = inflater.inflate(R.layout.crash_item, null, false);
                holder = new CrashItemHolder();

                holder.titleView = v.findViewById(R.id.tvCrashItemTitle);
                holder.fileView = v.findViewById(R.id.tvCrashItemFile);
                holder.classView = v.findViewById(R.id.tvCrashItemClass);
                holder.methodView = v.findViewById(R.id.tvCrashItemMethod);
                holder.lineView = v.findViewById(R.id.tvCrashItemLine);

                v.setTag(holder);
            } else {
                v = view;
                holder = (CrashItemHolder) v.getTag();
            }
            StackTraceElement stackElement = stackElements[position];

            // The title joins the index and the class, so row 3 in class a.b.Foo reads "[3]
            // a.b.Foo".
            holder.titleView.setText("[" + position +"] "+stackElement.getClassName());

            holder.fileView.setText(stackElement.getFileName());
            holder.classView.setText(stackElement.getClassName());
            holder.methodView.setText(stackElement.getMethodName());
            // Adding "" turns the int into text, because TextView.setText(int) would treat the
            // number as a string resource id.
            holder.lineView.setText(stackElement.getLineNumber() + "");

            return v;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);


        causeTitleView = findViewById(R.id.crashview_cause_title);
        causeView = findViewById(R.id.crashview_cause);
        listView = findViewById(R.id.crashview_stacktrace_list);
        closeButton = findViewById(R.id.crashview_btn_close);


        // Missing extras fall back to empty text and a count of zero, and a count of zero leaves
        // the list with no rows.
        String sCrashInfo = getIntent().hasExtra(KEY_CRASH_INFO) ? getIntent().getStringExtra(KEY_CRASH_INFO) : "";
        int stackItemCount = getIntent().hasExtra(KEY_CRASH_STACK_ITEM_COUNT) ? getIntent().getIntExtra(KEY_CRASH_STACK_ITEM_COUNT, 0) : 0;

        if (getIntent().hasExtra(KEY_CRASH_CAUSE_OBJ)) {
            Throwable exc = (Throwable) getIntent().getSerializableExtra(KEY_CRASH_CAUSE_OBJ);
            causeView.setText(exc.getMessage());
        }

        String stackTrace = "";
        // Frames are read for indexes 0 to count-1. An element is read only when the text line for
        // its index exists, so otherwise its slot stays null.
        StackTraceElement[] stackElements = new StackTraceElement[stackItemCount];
        for (int i = 0; i < stackItemCount; i++) {
            if (getIntent().hasExtra(KEY_CRASH_STACK_ITEM + "_" + i)) {
                stackTrace += getIntent().getStringExtra(KEY_CRASH_STACK_ITEM + "_" + i) + "\n";
                stackElements[i] = (StackTraceElement) getIntent().getSerializableExtra(KEY_CRASH_STACK_ITEM + "_OBJ_" + i);
            }
        }

        crashSummary = getIntent().getStringExtra(KEY_CRASH_SUMMARY);


        // The inflater comes from the system service and is passed to the adapter, which uses it
        // for every new row.
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CrashStackAdapter adapter = new CrashStackAdapter(stackElements, vi);
        listView.setAdapter(adapter);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCrashReport(view);
            }
        });
    }

    /**
     * ACTION_SENDTO with a mailto Uri limits the chooser to mail apps, and the message has a fixed
     * subject and crashSummary as its body. Any exception from building or starting the chooser is
     * only printed.
     */
    private void sendCrashReport(View view) {
        try {
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "crash-support@mail.example", null));
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, "SIDRIVE IQ Config App - crash log");
            i.putExtra(Intent.EXTRA_TEXT, crashSummary);
            startActivity(Intent.createChooser(i, "Send e-mail..."));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs whether or not the chooser started, so the process ends right after the mail app is
        // handed off.
        System.exit(1);
    }

}
