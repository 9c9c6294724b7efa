package com.siemens.configapp.activity.details.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.activity.details.DetailActivity;
import com.siemens.configapp.activity.details.command.ActionCommand;
import com.siemens.configapp.activity.details.command.CommandEvent;
import com.siemens.configapp.activity.details.command.RequestListener;
import com.siemens.lib_ble_v2.BleDevice;

import java.util.List;

/**
 * A page of DetailActivity. A page that shows box data reads it in loadData(), which runs once,
 * the first time the page is shown after its view was created (subclasses call
 * super.onCreateView at the end of their own). Commands are queued with addCommand and run with
 * executeCommands; the activity's queue runs them one after another, and the end of every command
 * reaches every page through onCmdFinished, so each page picks out its own by name.
 */
public class BaseSettingsFragment extends Fragment implements FragmentListener {

    /**
     * What a page asks of the activity that shows it.
     */
    public interface Callbacks {
        void onFirmwareFileSelected(String filename);

        void openFilePicker();

        void startFirmwareUpdate(String command);

        void runNextAction();

        void stopServer();

        void onDynUiButtonClick(String id);

        void refreshPager();

        void onQueueIdle();

        void showSnackBar(String text, int duration);

        void startSync();

        void startWifiConfig(String json);

        void enqueueAction(CommandEvent event);
    }

    protected final String tag = getClass().getSimpleName();
    protected View rootView;
    protected Context context;
    protected BleDevice device;
    protected RequestListener listener;
    protected Callbacks callbacks;
    protected boolean firstView = true;
    protected boolean attached = false;
    protected boolean viewCreated = false;
    protected boolean userVisible = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        attached = true;
        if (context instanceof DetailActivity) {
            DetailActivity activity = (DetailActivity) context;
            callbacks = activity;
            listener = activity;
            device = activity.getDevice();
            activity.addFragmentListener(this);
        }
    }

    @Override
    public void onDetach() {
        if (context instanceof DetailActivity) {
            ((DetailActivity) context).removeFragmentListener(this);
        }
        attached = false;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewCreated = true;
        loadIfShown();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        firstView = true;
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        loadIfShown();
    }

    private void loadIfShown() {
        if (firstView && userVisible && attached && viewCreated) {
            firstView = false;
            loadData();
        }
    }

    /**
     * Reads the page's data from the box. Pages without box data have nothing to read.
     */
    protected void loadData() {
    }

    /**
     * Reads the page's data again, once its view exists.
     */
    protected void refresh() {
        if (attached && viewCreated) {
            loadData();
        }
    }

    /**
     * The pages shown in place of this one when its tab is chosen, or null for a page of its own.
     */
    public List<Class> getSubFragmentClasses() {
        return null;
    }

    /**
     * A box command has ended; result is its answer, or null.
     */
    public void onCmdFinished(CommandEvent event, String command, Object result) {
    }

    @Override
    public void onRequestFinished(CommandEvent event, String action, Object result) {
        onCmdFinished(event, action, result);
    }

    /**
     * Only the firmware page shows a chosen file.
     */
    @Override
    public void setFileInfo(String filePath, String fileName, String url) {
    }

    protected void addCommand(CommandEvent event) {
        callbacks.enqueueAction(event);
    }

    protected void executeCommands() {
        callbacks.onQueueIdle();
    }

    /**
     * Sends an action command by name, e.g. "LEDBlink"; the box reports its result as a
     * notification, which the activity shows.
     */
    protected void sendCommand(String command) {
        addCommand(new ActionCommand(command, device, listener));
        executeCommands();
    }

    protected void showProgressDialog(String title, String message) {
        ((BaseActivity) getActivity()).showProgressDialogWithMessage(message);
    }

    protected void showMessage(String text, int duration) {
        callbacks.showSnackBar(text, duration);
    }

    /**
     * The box's state changed (e.g. offboarded): the pages are built again.
     */
    protected void updateDeviceState() {
        callbacks.refreshPager();
    }

    protected void syncMsph() {
        callbacks.startSync();
    }

    protected void sendConfiguration(String json) {
        callbacks.startWifiConfig(json);
    }

    protected void openFileChooser() {
        callbacks.openFilePicker();
    }

    protected void startFirmwareUpdate(String command) {
        callbacks.startFirmwareUpdate(command);
    }
}
