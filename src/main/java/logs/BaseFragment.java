/*
 * Keeps one loading dialog open at a time across every fragment that extends this class, and gives
 * each fragment the connected device from the application object when it is created. Subclasses
 * call showProgressDialog and dismissProgressDialog, and onDestroy closes the dialog only if this
 * instance opened it.
 */
package logs;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.siemens.configapp.MyApplication;
import com.siemens.lib_ble_v2.BleDevice;

import dialog.LoadingDialog;

public class BaseFragment extends Fragment {
    /**
     * Static, so all subclass instances share this one dialog; showing a new one first dismisses
     * whichever dialog is open, even if another fragment opened it.
     */
    private static LoadingDialog progressDialog;
    /**
     * The dialog this instance last opened, compared by reference in onDestroy.
     */
    private LoadingDialog ownDialog;
    protected BleDevice service;
    protected View rootView;
    private final String className = this.getClass().getSimpleName();

    /**
     * Dismiss a progress dialog
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void showProgressDialog(String message) {
        new StringBuilder().append("showing Progress Dialog with message ").append(message);
        dismissProgressDialog();
        progressDialog = new LoadingDialog(getContext(), message);
        ownDialog = progressDialog;
        progressDialog.show();
    }

    @Override
    public void onDestroy() {
        // Another fragment may have replaced the shared dialog since this one opened it, so only a
        // dialog this instance still owns is dismissed here.
        if (progressDialog != null && progressDialog == ownDialog) {
            dismissProgressDialog();
        }
        ownDialog = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = MyApplication.getInstance().getConnectedDevice();
    }
}
