/*
 * Lets the user pick one onboarded asset and returns its digital twin to the calling activity.
 * onCreate binds the views and wires the listeners, then loadAssets fetches assets through
 * SessionManager into unfilteredAssets and assets, while refreshList and filterAssets derive
 * visibleAssets, the list the adapter shows. A data matrix scan replaces assets with the result of
 * a serial and MLFB lookup until the filter bar is closed, which restores unfilteredAssets.
 * Continue fetches the twin for the selected row and finishes with it as the result. Cancel, an
 * empty asset list and the NO_LOGIN or NOT_ACCEPTABLE errors finish with RESULT_CANCELED.
 */
package com.siemens.configapp.activity.wizard.supportActivities;

import app.motor.Asset;
import app.helper.DialogHelper;
import app.dialog.InfoDialog;
import app.galrino.SessionManager;
import app.network.ErrorCallback;
import app.network.ErrorCode;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import app.wizard.AssetListAdapter;

import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.HelpActivity;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.registerddt.MyCaptureActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity handles selection of existing asset to re-create (respective
 * twin-restore from the repo)
 */
public class SelectAssetForTwinActivity extends BaseActivity {

    /**
     * Handed to the adapter in onCreate, so it is what the ListView shows; it is cleared and
     * refilled in place rather than replaced, so the adapter keeps pointing at the same list
     * object.
     */
    private List<Asset> visibleAssets = new ArrayList<>();
    /**
     * Current source for the search filter: the fetched asset list, or the scan lookup result
     * while the filter bar is visible.
     */
    private List<Asset> assets = new ArrayList<>();
    /**
     * Copy of the last full fetch, kept so that closing the scan filter can restore assets without
     * fetching again.
     */
    private List<Asset> unfilteredAssets = new ArrayList<>();

    /*
     * Views
     */
    private Button continueButton;
    private Button cancelButton;
    private ImageView helpImage;
    private ListView assetListView;
    private ImageButton scanButton;
    private EditText searchBar;

    /**
     * Bar made visible after a scan, showing the serial and MLFB used; its close button brings
     * back the full list.
     */
    private LinearLayout filterLayout;
    private ImageButton closeFilterButton;
    private TextView filterText;

    /*
     * Adapter for Listview
     */
    private AssetListAdapter assetAdapter;
    private boolean loading = false;

    //////////////////////////////////////////////////////////////
    //																//
    //																//
    //							LOGIC								//
    //																//
    //																//
    //////////////////////////////////////////////////////////////

    private void disableContinue() {
        // Called whenever the list is reloaded or the selection is dropped, so continue cannot be
        // pressed until a row is chosen again.
        continueButton.setEnabled(false);
    }

    private void enableContinue() {
        // Only the list item click calls this, right after the adapter stores the selected
        // position.
        continueButton.setEnabled(true);
    }

    private void filterAssets(String query) {
        // A null or empty query shows every asset in assets again and clears the adapter's search
        // text.
        if (query == null || query.isEmpty()) {
            refreshList();
        } else {
            assetAdapter.setSearchText(query);
            visibleAssets.clear();
            for (Asset a : assets) {
                // Case-insensitive substring match against name, street address, MLFB and serial
                // number; a null field is skipped and one matching field is enough. Example: the
                // query "ab" keeps an asset whose MLFB is "1AB2" even when its name is null.
                if ((((a.getAssetName() != null) && a.getAssetName().toLowerCase().contains(query.toLowerCase()))
                        || ((a.getStreetAddress() != null) && a.getStreetAddress().toLowerCase()
                        .contains(query.toLowerCase())))
                        || ((a.getMlfb() != null) && a.getMlfb().toLowerCase().contains(query.toLowerCase()))
                        || ((a.getSerialNumber() != null) && a.getSerialNumber().toLowerCase().contains(query.toLowerCase()))) {
                    visibleAssets.add(a);
                }
            }
        }
    }

    /**
     * Builds a new list holding only the assets whose isGenericVibrationMonitoring() is false; the
     * input list is left unchanged and an empty input gives an empty list.
     */
    private List<Asset> filterOutArchived(List<Asset> list) {
        List<Asset> filtered = new ArrayList<>();
        for (Asset a : list) {
            if (!a.isGenericVibrationMonitoring()) {
                filtered.add(a);
            }
        }
        return filtered;
    }

    private void showError(final ErrorCode error) {
        Runnable runnable;
        // Picks one Runnable per error code and posts it with runOnUiThread, as this is called
        // from network callbacks. NO_LOGIN and NOT_ACCEPTABLE show a dialog whose button cancels
        // and finishes the activity; the other codes only show a message and leave the user on
        // this screen.
        switch (error) {
            case NO_LOGIN:
                runnable = new Runnable() {
                    public void run() {
                        dismissProgressDialog();
                        DialogHelper.showErrorDialogWithAction(SelectAssetForTwinActivity.this,
                                getString(R.string.onboarding_message_error_not_logged_in),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogHelper.dismissDialog();
                                        dismissProgressDialog();
                                        setResult(Activity.RESULT_CANCELED);
                                        finish();
                                    }
                                });
                    }
                };
                break;
            case NOT_ACCEPTABLE:
                runnable = new Runnable() {
                    public void run() {
                        dismissProgressDialog();
                        DialogHelper.showErrorDialogWithAction(SelectAssetForTwinActivity.this,
                                getString(R.string.onboarding_message_error_dt_unplausibel),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogHelper.dismissDialog();
                                        dismissProgressDialog();
                                        setResult(Activity.RESULT_CANCELED);
                                        finish();
                                    }
                                });
                    }
                };
                break;
            case UPDATE_APP:
                runnable = new Runnable() {
                    public void run() {
                        dismissProgressDialog();
                        DialogHelper.showErrorDialog(SelectAssetForTwinActivity.this,
                                getString(R.string.onboarding_message_error_update_app));

                    }
                };
                break;
            case UPDATE_FW:
                runnable = new Runnable() {
                    public void run() {
                        dismissProgressDialog();
                        DialogHelper.showErrorDialog(SelectAssetForTwinActivity.this,
                                getString(R.string.onboarding_message_error_update_fw));
                    }
                };
                break;
            case NO_RIGHTS:
                runnable = new Runnable() {
                    public void run() {
                        dismissProgressDialog();
                        DialogHelper.showErrorDialog(SelectAssetForTwinActivity.this,
                                getString(R.string.onboarding_message_error_no_rights));
                    }
                };
                break;
            default:
                // Any other code shows the general message; this branch does not dismiss the
                // progress dialog, and every caller dismisses it before calling showError.
                runnable = new Runnable() {
                    public void run() {
                        DialogHelper.showErrorDialog(SelectAssetForTwinActivity.this,
                                getString(R.string.wizard_error_general_message));
                    }
                };
                break;
        }

        runOnUiThread(runnable);
    }

    private void loadAssets() {

        loading = true;
        // The dialog stays up until one of the callbacks below dismisses it.
        showProgressDialogWithMessage(getString(R.string.wizard_fragment_asset_overview_get_data_dialog));

        SessionManager.fetchOnboardedAssets(new ErrorCallback() {
            @Override
            public void onFinished() {
                // Both lists receive the same filtered copy of SessionManager.getAssets():
                // unfilteredAssets as the backup for the close-filter button, assets as the
                // working source.
                unfilteredAssets.clear();
                unfilteredAssets.addAll(filterOutArchived(SessionManager.getAssets()));
                assets.clear();
                assets.addAll(filterOutArchived(SessionManager.getAssets()));

                // refreshList copies assets into visibleAssets, and notifyDataSetChanged makes the
                // ListView redraw from it.
                refreshList();
                assetAdapter.notifyDataSetChanged();

                // With no selectable asset there is nothing to do here, so the dialog's only
                // button cancels and finishes the activity.
                if (assets.isEmpty()) {
                    InfoDialog.InfoDialogBuilder dialogBuilder = new InfoDialog.InfoDialogBuilder(SelectAssetForTwinActivity.this);
                    dialogBuilder.setMessage(getString(R.string.wizard_fragment_replace_module_asset_list_empty_dialog_text))
                            .setTitle(R.string.wizard_fragment_replace_module_asset_list_empty_dialog_title)
                            .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            });
                    dialogBuilder.build().show();
                }

                // Any earlier selection index no longer matches the reloaded list.
                disableContinue();
                dismissProgressDialog();
            }

            @Override
            public void onError(final ErrorCode error) {
                assets.clear();
                // Continue stays off; showError decides whether the activity finishes.
                disableContinue();
                dismissProgressDialog();
                showError(error);
            }
        });
    }

    private void refreshList() {
        // Resets the shown rows to all of assets and clears the adapter's search text; callers
        // call notifyDataSetChanged themselves when the view must redraw.
        visibleAssets.clear();
        visibleAssets.addAll(assets);
        assetAdapter.clearSearchText();
    }

    private void openHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        // The PAGE extra tells HelpActivity which help page to open.
        intent.putExtra("PAGE", HelpActivity.HelpPage.MISAVIA_SELECT_ASSET);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // request code of the barcode scanner
        if (requestCode == 49374) {
            // Only a successful return is parsed; any other result code ends here without a
            // message.
            if (resultCode == RESULT_OK) // when something came back
            {
                String errorMsg = "";

                // A null result leads to the failure toast, null contents to the cancelled toast.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

                if (scanResult != null) {
                    if (scanResult.getContents() != null) {
                        String series = "";
                        String code = "";

                        String raw = scanResult.getContents();

                        try {
                            // Serial is the text after "+S" up to the next "+", MLFB the text
                            // after "1P" up to the next "+"; a missing marker leaves that value
                            // empty. Example: "1PABC123+S4567+X" gives code "ABC123" and series
                            // "4567".
                            int idx = raw.indexOf("+S");
                            if (idx > -1) {
                                // handle serial
                                series = raw.substring(idx + 2);
                                idx = series.indexOf("+");
                                if (idx > -1) {
                                    series = series.substring(0, idx);
                                }
                            }
                            idx = raw.indexOf("1P");
                            if (idx > -1) {
                                // handle MLFB
                                code = raw.substring(idx + 2);
                                idx = code.indexOf("+");
                                if (idx > -1) {
                                    code = code.substring(0, idx);
                                }
                            }

                            // Shows the scanned values in the filter bar so the user sees why the
                            // list is reduced.
                            filterText.setText(getString(R.string.wizard_fragment_asset_overview_filter_serial) + " "
                                    + series + " - "
                                    + getString(R.string.wizard_fragment_asset_overview_filter_mlfb) + " " + code);
                            filterLayout.setVisibility(View.VISIBLE);
                            // Clearing the search bar fires the text watcher, which resets
                            // visibleAssets, clears the selection and disables continue before the
                            // lookup result arrives.
                            searchBar.setText("");

                            showProgressDialogWithMessage(getString(R.string.wizard_fragment_asset_overview_get_data_dialog));

                            // The lookup runs even if serial or MLFB is empty; on success assets
                            // is replaced by SessionManager.getAssets() while unfilteredAssets
                            // keeps the full list for the close button.
                            SessionManager.fetchAssetBySerial(series, code, new ErrorCallback() {
                                @Override
                                public void onFinished() {

                                    // The list and adapter updates are posted to the UI thread,
                                    // since this callback may arrive on another thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            assets.clear();
                                            assets.addAll(SessionManager.getAssets());

                                            refreshList();
                                            assetAdapter.notifyDataSetChanged();

                                            dismissProgressDialog();
                                        }
                                    });
                                }

                                @Override
                                public void onError(final ErrorCode error) {
                                    assets.clear();
                                    dismissProgressDialog();
                                    showError(error);
                                }
                            });
                        } catch (Exception e) {

                            // An exception while parsing or starting the lookup is only logged; no
                            // toast follows.
                            e.printStackTrace();
                        }
                        // Returning here means the toast below is shown only for the null-contents
                        // and null-result cases.
                        return;
                    } else {
                        errorMsg = getString(R.string.register_device_activity_toast_scanning_cancelled);
                    }
                } else {
                    errorMsg = "Scanning datamatrix code failed!";
                }
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    //////////////////////////////////////////////////////////////
    //																//
    //																//
    //							LIFECYCLE							//
    //																//
    //																//
    //////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_asset_for_twin);

        initViews();

        // Bind Views
        continueButton = (Button) findViewById(R.id.btnContinue);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        helpImage = (ImageView) findViewById(R.id.imHelp);
        assetListView = (ListView) findViewById(R.id.assetListView);
        scanButton = (ImageButton) findViewById(R.id.btnScanCode);

        searchBar = (EditText) findViewById(R.id.searchBar);
        filterLayout = (LinearLayout) findViewById(R.id.llFilter);
        closeFilterButton = (ImageButton) findViewById(R.id.btnCloseFilter);
        filterText = (TextView) findViewById(R.id.tvFilter);

        // Continue stays off until a list row is clicked.
        continueButton.setEnabled(false);

        // Actionbar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // Help button
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });

        setTitle(R.string.misavia_select_asset_title);

        // Buttons
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens without a selected asset; the twin is fetched by that asset's
                // serial number and MLFB.
                if (assetAdapter.getSelectedAsset() != null) {
                    showProgressDialogWithMessage(getString(R.string.wizard_fragment_asset_overview_get_data_dialog));
                    SessionManager.fetchDigitalTwin(assetAdapter.getSelectedAsset().getSerialNumber(), assetAdapter
                            .getSelectedAsset().getMlfb(), new ErrorCallback() {
                        @Override
                        public void onFinished() {

                            // Send result to starting activity
                            final Intent result = new Intent();
                            // The twin goes back to the caller under the TWIN extra together with
                            // RESULT_OK.
                            result.putExtra("TWIN", SessionManager.getDigitalTwin());
                            setResult(Activity.RESULT_OK, result);
                            finish();
                        }

                        @Override
                        public void onError(final ErrorCode error) {
                            dismissProgressDialog();
                            showError(error);
                        }
                    });

                }
            }
        });

        closeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the full list saved by loadAssets, undoing a scan lookup.
                assets.clear();
                assets.addAll(unfilteredAssets);
                refreshList();
                assetAdapter.notifyDataSetChanged();

                filterLayout.setVisibility(View.GONE);
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts data matrix codes only and uses MyCaptureActivity as the capture screen;
                // the result comes back through onActivityResult.
                IntentIntegrator scanner = new IntentIntegrator(SelectAssetForTwinActivity.this);
                scanner.setDesiredBarcodeFormats(IntentIntegrator.DATA_MATRIX);
                scanner.setPrompt(getString(R.string.ddt_activity_scan_prompt_engine));
                scanner.setCameraId(0); // Use a specific camera of the device
                scanner.setCaptureActivity(MyCaptureActivity.class);
                scanner.setBeepEnabled(false);
                scanner.setBarcodeImageEnabled(true);
                scanner.setOrientationLocked(true);

                scanner.initiateScan(); // Start scan
            }
        });

        // prepare listView
        assetAdapter = new AssetListAdapter(this, R.layout.asset_overview_list_item, visibleAssets);
        // visibleAssets is the adapter's backing list, so refreshList and filterAssets change the
        // adapter data in place.
        assetListView.setAdapter(assetAdapter);
        assetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter keeps the selected position; continue reads the asset back from it.
                assetAdapter.setSelectedPosition(position);
                enableContinue();
            }
        });

        // listen for text changes in filter bar
        searchBar.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refilters and drops the selection, since the old position may point
                // to a different asset in the new visibleAssets.
                filterAssets(searchBar.getText().toString());
                assetAdapter.clearSelection();
                disableContinue();
            }
        });

        // The adapter must exist before this point because refreshList and the loadAssets
        // callbacks use it; this first pass shows an empty list while the fetch runs.
        refreshList();
        assetAdapter.notifyDataSetChanged();

        loadAssets();
    }

    /**
     * Connectivity changes need no handling on this screen.
     */
    @Override
    protected void onConnectivityChanged(boolean connected) {
    }
}
