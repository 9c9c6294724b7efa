/*
 * Lets the user pick one asset in a wizard step, either from the full list of onboarded assets or
 * from a search driven by a scanned code. On first start the asset list is fetched through
 * SessionManager and copied into assets and cachedAssets; filteredAssets is the list the adapter
 * shows, rebuilt from assets by the text filter or reset to all of assets. A scanned Data Matrix
 * or QR code is parsed for a serial number and an MLFB, which are sent to the server, and the
 * returned assets replace assets until the filter bar is closed, which restores cachedAssets. Next
 * stays disabled until a list item is tapped, and pressing it stores the selected asset on a
 * BoxReplacement before moving on.
 */
package app.wizard2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.siemens.configapp.R;
import com.siemens.configapp.activity.registerddt.MyCaptureActivity;

import app.motor.Asset;
import app.motor.BoxReplacement;
import app.network.ErrorCallback;
import app.network.ErrorCode;
import app.dialog.InfoDialog;
import app.galrino.SessionManager;
import app.wizard.AssetListAdapter;
import app.helper.DialogHelper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the fragment to show all assets and do asset selection.
 */

public class AssetOverviewFragment extends WizardFragment {

    private final String tag2 = AssetOverviewFragment.class.getSimpleName();

    /**
     * Views are looked up once in onCreateView; every listener and callback below relies on them
     * being set there first.
     */
    private ImageButton scanButton;
    private EditText searchField;
    private ListView assetListView;
    private AssetListAdapter adapter;
    private LinearLayout filterLayout;
    private ImageButton closeFilterButton;
    private TextView filterLabel;

    /**
     * The adapter is built on this list and keeps its reference, so it is only ever cleared and
     * refilled in place; assigning a new list would leave the adapter showing the old one.
     */
    private List<Asset> filteredAssets = new ArrayList<>();
    /**
     * Source list for filtering: either the full fetched list or the result of a scan lookup.
     */
    private List<Asset> assets = new ArrayList<>();
    /**
     * Full result of the first fetch, kept apart from assets so closing the scan filter can
     * restore it after a scan lookup has replaced assets.
     */
    private List<Asset> cachedAssets = new ArrayList<>();
    /**
     * Guards onFirstStart; it is set to true and not cleared in this class, so the fetch runs at
     * most once per instance.
     */
    private boolean loading = false;

    @Override
    protected void onFirstStart() {
        // Returns at once if a fetch was already started, so a second call does not stack progress
        // dialogs or requests.
        if (loading) return;
        loading = true;
        showProgress(getString(R.string.wizard_fragment_asset_overview_get_data_dialog));
        SessionManager.fetchOnboardedAssets(new ErrorCallback() {
            @Override
            public void onError(ErrorCode error) {
                // On any error the source list is emptied and Next disabled, so no stale asset can
                // be chosen.
                assets.clear();
                disableNext();
                dismissProgress();

                switch (error) {
                    case NO_LOGIN:
                        // Dialogs must be shown on the UI thread, so each case posts its work
                        // through the activity.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                DialogHelper.showErrorWithCallback(getActivity(), context.getString(R.string.onboarding_message_error_not_logged_in), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogHelper.dismissDialog();
                                        dismissProgress();
                                        // A missing login cannot be fixed on this page, so closing
                                        // the dialog sends the user back one page.
                                        wizardActivity.goToPreviousPage();
                                    }
                                });
                            }
                        });
                        break;
                    case UPDATE_APP:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                DialogHelper.showError(getActivity(), context.getString(R.string.onboarding_message_error_update_app));
                            }
                        });
                        break;
                    case UPDATE_FW:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                DialogHelper.showError(getActivity(), context.getString(R.string.onboarding_message_error_update_fw));
                            }
                        });
                        break;
                    case NOT_ACCEPTABLE:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                DialogHelper.showErrorWithCallback(getActivity(), context.getString(R.string.onboarding_message_error_dt_unplausibel), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogHelper.dismissDialog();
                                        dismissProgress();
                                        // Like the login case, an unacceptable response sends the
                                        // user back a page when the dialog is closed.
                                        wizardActivity.goToPreviousPage();
                                    }
                                });
                            }
                        });
                        break;
                    case NO_RIGHTS:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                DialogHelper.showError(getActivity(), context.getString(R.string.onboarding_message_error_no_rights));
                            }
                        });
                        break;
                    // Any other error code, including ones not listed here, gets the generic
                    // warning.
                    default:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showWarning(R.string.wizard_error_general_title, R.string.wizard_error_general_message);
                            }
                        });
                        break;
                }
            }

            @Override
            public void onFinished() {
                // Both lists get the same fetched assets: assets is what the filter works on,
                // cachedAssets is the copy restored when a scan filter is closed.
                cachedAssets.clear();
                cachedAssets.addAll(SessionManager.getAssets());
                assets.clear();
                assets.addAll(SessionManager.getAssets());
                // Rebuilds filteredAssets from the new assets before notifying, since the adapter
                // reads only filteredAssets.
                resetFilter();
                adapter.notifyDataSetChanged();

                // With no assets there is nothing to select, so the dialog's OK button ends the
                // whole wizard instead of leaving the user on an empty page.
                if (assets.isEmpty()) {
                    InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(getContext());
                    builder.setMessage(getString(R.string.wizard_fragment_replace_module_asset_list_empty_dialog_text))
                            .setTitle(R.string.wizard_fragment_replace_module_asset_list_empty_dialog_title)
                            .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    wizardActivity.finish();
                                }
                            });
                    builder.build().show();
                }

                // Next stays off after loading because nothing is selected yet.
                disableNext();
                dismissProgress();
            }
        });
    }

    /**
     * Applies the entered filter string of the search field to the assets list and the filtered assets list
     */
    private void filterAssets(String searchString) {
        // Null or empty text means no filter: the full source list is shown again.
        if (searchString == null || searchString.isEmpty())   {
            resetFilter();
            return;
        };

            // Hands the text to the adapter before the list is rebuilt; resetFilter clears it
            // again.
            adapter.setSearchText(searchString);

            filteredAssets.clear();
            // Keeps an asset when any of its name, street address, MLFB or serial number contains
            // the text, ignoring case; null fields are skipped rather than failing. For example,
            // "ab" matches a name "LAB-3" or a serial "xAb9".
            for (Asset asset : assets) {
                if ( (asset.getAssetName() != null && asset.getAssetName().toLowerCase().contains(searchString.toLowerCase()))
                    || (asset.getStreetAddress() != null && asset.getStreetAddress().toLowerCase().contains(searchString.toLowerCase()))
                    || (asset.getMlfb() != null && asset.getMlfb().toLowerCase().contains(searchString.toLowerCase()))
                    || (asset.getSerialNumber() != null && asset.getSerialNumber().toLowerCase().contains(searchString.toLowerCase())) ) {
                    filteredAssets.add(asset);
                }
            }

    }

    /**
     * Shows every asset in the source list and clears the adapter's search text; it calls the
     * adapter, so the adapter must exist first, and callers notify the adapter themselves
     * afterwards.
     */
    private void resetFilter() {
            filteredAssets.clear();
            filteredAssets.addAll(assets);
            adapter.clearSearchText();
    }


    @Override
    public void onResume() {
        // Next is disabled each time the page becomes visible, so it is only enabled again by
        // tapping an item.
        super.onResume();
        disableNext();
    }

    @Override
    public void onStart() {
        super.onStart();
        disableNext();
    }

    @Override
    public void onPrevious() {
        wizardActivity.goToPreviousPage();
    }

    @Override
    public void onNextPressed() {
        // The selected asset is stored only when the wizard data is a BoxReplacement; with any
        // other data the wizard just moves on.
        if (wizardData instanceof BoxReplacement) {
            ((BoxReplacement) wizardData).setAsset(adapter.getSelectedAsset());
        }
        wizardActivity.goToNextPage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // request code of the barcode scanner
        if (requestCode == 49374) {
            // A result other than RESULT_OK is ignored with no message.
            if (resultCode == Activity.RESULT_OK) {
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (scanResult != null) {
                    // Null contents means the scan was cancelled, handled by the toast below.
                    if (scanResult.getContents() != null) {
                        try {
                            // Both values start empty and keep that value when the code holds no
                            // matching field or has another format.
                            String sn = "";
                            String mlfb = "";
                            String content = scanResult.getContents();
                            if (scanResult.getFormatName().equals("DATA_MATRIX")) {
                                //example: [)>06S12990023103P62CW08-0AC10Z02F21Y21&21V21B05T21K0-400L50-B1Q21R21+21UCA113562  Y-2525+A21+L21X204+S150098790+V11+30+33+9D
                                // [)>06
                                // S12990023103
                                // P62CW08-0AC10Z02F21Y21
                                // &21V21B05T21K0-400L50-B1Q21R21
                                // +
                                // 21UCA1135624819
                                // G  Y-2525
                                // +A21+L21X204
                                // +S150098790
                                // +V11+30+33
                                // +9D

                                int startSerial  = content.indexOf("+S");
                                // The serial is the text after the first "+S" up to the next "+",
                                // or to the end if none follows; for "1PAB-1+SX42+V1" this gives
                                // "X42".
                                if (startSerial > -1 ) {
                                    sn = content.substring(startSerial + 2);
                                    startSerial= sn.indexOf("+");
                                    if (startSerial > -1) {
                                        sn = sn.substring(0, startSerial);
                                    }
                                }

                                // The MLFB is taken the same way from the first "1P" to the next
                                // "+"; for "1PAB-1+SX42+V1" this gives "AB-1". indexOf finds the
                                // first match, so an earlier "1P" inside another field would be
                                // taken instead.
                                int startMlfb  = content.indexOf("1P");
                                if (startMlfb > -1 ) {
                                    mlfb = content.substring(startMlfb + 2);
                                    startMlfb = mlfb.indexOf("+");
                                    if (startMlfb > -1) {
                                        mlfb = mlfb.substring(0, startMlfb);
                                    }
                                }


                            } else if (scanResult.getFormatName().equals("QR_CODE")){
                                // QR codes without "+" are read as key=value pairs joined by "&".
                                if (!content.contains("+")) {
                                    //S=Q707S=H10325&1P=S7-1200&HW=v15.1&FW=v4.2.1

                                    //get serial and mlfb
                                    int startSerial  = content.indexOf("S=");
                                    // The serial runs from the first "S=" to the next "&"; for
                                    // "S=AB12&1P=XY-3&FW=1" this gives "AB12", and the MLFB read
                                    // next gives "XY-3".
                                    if (startSerial > -1 ) {
                                        sn = content.substring(startSerial+2);
                                        startSerial  = sn.indexOf("&");
                                        if (startSerial > -1 ) {
                                            sn = sn.substring(0, startSerial);
                                        }
                                    }

                                    int startMlfb  = content.indexOf("1P=");
                                    if (startMlfb > -1 ) {
                                        mlfb = content.substring(startMlfb+3);
                                        startMlfb  = mlfb.indexOf("&");
                                        if (startMlfb > -1 ) {
                                            mlfb = mlfb.substring(0, startMlfb);
                                        }
                                    }

                                } else {
                                    //S=6ES7 314-6CG03-0AB0+S150098790
                                    //S=6ES7 133-6BD00-0BA1+S150098790+1PV40++JZJLM406182GXXX+VS131
                                    //S=6ES7 134-6JF00-0BA1+S150098790+1PV60++T 11058 306
                                    //S=6ES7 140-6AB04-0AA0+S150098790+1PV10++R 05750 728
                                    //S=6ES7 138-6BA00-0BA0+S150098790+1PV20++U 00812 203
                                    //S=6ES7 141-6BF00-0BB0+S150098790+1PV40++U 08019 202
                                    //S=6ES7 141-6BF00-0BA0+S150098790
                                    //S=6ES7 138-6AA00-0BA2+S150098790
                                    //S=6ES7 138-6BA00-0BA0+S150098790



                                    if (content.endsWith("/")) {
                                        // A trailing slash is dropped first so the next step keeps
                                        // the last path segment rather than an empty string.
                                        content = content.substring(0, content.length()-1);
                                    }
                                    // Keeps only the text after the last "/"; with no "/"
                                    // lastIndexOf returns -1, so the whole string is kept.
                                    content = content.substring(content.lastIndexOf("/")+1);

                                    String[] parts = content.split("&");
                                    for (String part : parts) {
                                        // Only "&" parts holding a "+" are read; parts without one
                                        // are skipped.
                                        if (part.contains("+")) {
                                            // The bracket makes "+" a literal in the regex;
                                            // consecutive "+" signs yield empty pieces, which
                                            // match neither prefix.
                                            String[] pp = part.split("[+]");
                                            for (String p : pp) {
                                                // Every piece starting with "S" overwrites sn, so
                                                // the last one wins: "S=A+SB" sets sn to "=A" and
                                                // then to "B". Pieces starting with "1P" set the
                                                // MLFB the same way, so "1PV40" gives "V40".
                                                if (p.startsWith("S")) {
                                                    sn = p.substring(1);
                                                } else if(p.startsWith("1P")) {
                                                    mlfb = p.substring(2);
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                            // Shows the parsed serial and MLFB in the filter bar so the user sees
                            // which search replaced the list.
                            filterLabel.setText(getContext().getString(R.string.wizard_fragment_asset_overview_filter_serial) + " " + sn + " - " + getContext().getString(R.string.wizard_fragment_asset_overview_filter_mlfb) + " " + mlfb);
                            filterLayout.setVisibility(View.VISIBLE);
                            // Clearing the field fires the text watcher, which resets the filter,
                            // clears the selection and disables Next before the lookup starts.
                            searchField.setText("");

                            showProgress(getString(R.string.wizard_fragment_asset_overview_get_data_dialog));
                            SessionManager.fetchAssetBySerial(sn, mlfb, new ErrorCallback() {
                                @Override
                                public void onError(final ErrorCode errorCode) {
                                    // A failed lookup empties the source list; cachedAssets keeps
                                    // the full list for when the filter bar is closed.
                                    assets.clear();
                                    dismissProgress();

                                    switch (errorCode) {
                                        case NO_LOGIN:
                                        // An expired login is handled like a missing one: the
                                        // dialog sends the user back a page.
                                        case LOGIN_EXPIRED:
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgress();
                                                    DialogHelper.showErrorWithCallback(getActivity(), context.getString(R.string.onboarding_message_error_not_logged_in), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            DialogHelper.dismissDialog();
                                                            dismissProgress();
                                                            wizardActivity.goToPreviousPage();
                                                        }
                                                    });
                                                }
                                            });
                                            break;
                                        case UPDATE_FW:
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgress();
                                                    DialogHelper.showError(getActivity(), context.getString(R.string.onboarding_message_error_update_fw));
                                                }
                                            });
                                            break;
                                        case UPDATE_APP:
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgress();
                                                    DialogHelper.showError(getActivity(), context.getString(R.string.onboarding_message_error_update_app));
                                                }
                                            });
                                            break;
                                        case NO_RIGHTS:
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgress();
                                                    DialogHelper.showError(getActivity(), context.getString(R.string.onboarding_message_error_no_rights));
                                                }
                                            });
                                            break;
                                        case NOT_ACCEPTABLE:
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgress();
                                                    // Unlike the first fetch, an unacceptable response
                                                    // here only closes the dialog and leaves the user on
                                                    // this page to scan again.
                                                    DialogHelper.showErrorWithCallback(getActivity(), context.getString(R.string.wizard_error_general_message), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            DialogHelper.dismissDialog();
                                                            dismissProgress();
                                                        }
                                                    });
                                                }
                                            });
                                            break;
                                        default:
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showWarning(R.string.wizard_error_general_title, R.string.wizard_error_general_message);
                                                }
                                            });
                                            break;
                                    }
                                }

                                @Override
                                public void onFinished() {
                                    // The list and adapter are changed on the UI thread because
                                    // the adapter's list is updated and redrawn here.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The lookup result replaces only assets; cachedAssets
                                            // is left as is so closing the filter bar can restore
                                            // the full list.
                                            assets.clear();
                                            assets.addAll(SessionManager.getAssets());
                                            resetFilter();
                                            adapter.notifyDataSetChanged();
                                            dismissProgress();
                                        }
                                    });
                                }
                            });

                        } catch (Exception e) {
                            // Any exception while parsing or starting the lookup, such as a null
                            // format name, is only printed, and the list stays as it was.
                            e.printStackTrace();
                        }
                    } else{
                        Toast.makeText(context, getString(R.string.register_device_activity_toast_scanning_cancelled), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, "Scanning datamatrix code failed!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }




    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is assigned before the superclass call, so it is already set when that call
        // runs.
        rootView =  inflater.inflate(R.layout.wizard_fragment_asset_overview, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        disableNext();

        assetListView = rootView.findViewById(R.id.assetListView);
        scanButton = rootView.findViewById(R.id.btnScanCode);
        searchField = rootView.findViewById(R.id.searchBar);
        filterLayout = rootView.findViewById(R.id.llFilter);
        closeFilterButton = rootView.findViewById(R.id.btnCloseFilter);
        filterLabel = rootView.findViewById(R.id.tvFilter);


        // Closing the filter restores the full fetched list and hides the filter bar.
        closeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The source list is refilled from the cache and the view rebuilt in this order so
                // the adapter never shows the scan result after the bar is gone.
                assets.clear();
                assets.addAll(cachedAssets);
                resetFilter();
                adapter.notifyDataSetChanged();
                filterLayout.setVisibility(View.GONE);
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open the datamatrix scanner
                IntentIntegrator scanner = new IntentIntegrator(getActivity());
                // Any barcode format is accepted here; only Data Matrix and QR codes are parsed
                // afterwards.
                scanner.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                scanner.setPrompt(getString(R.string.ddt_activity_scan_prompt_engine));
                scanner.setCameraId(0);
                scanner.setCaptureActivity(MyCaptureActivity.class);
                scanner.setBeepEnabled(false);
                // Asks the scanner to keep an image of the scanned barcode in its result.
                scanner.setBarcodeImageEnabled(true);
                scanner.setOrientationLocked(true);
                scanner.initiateScan();
            }
        });

        // The adapter wraps filteredAssets, which is why that list is only changed in place.
        adapter = new AssetListAdapter(getContext(), R.layout.asset_overview_list_item, filteredAssets);
        assetListView.setAdapter(adapter);
        assetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes filteredAssets, the list the adapter shows, not assets.
                adapter.setSelectedPosition(position);
                // Tapping an item is the only place in this class that enables Next.
                enableNext();
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit refilters the list; the selection is cleared and Next disabled because
                // positions change when the list does.
                filterAssets(searchField.getText().toString());
                adapter.clearSelection();
                disableNext();
            }
        });

        // Fills the shown list from whatever assets holds when the view is created; resetFilter
        // uses the adapter, so this must follow the adapter setup.
        resetFilter();
        adapter.notifyDataSetChanged();



        return rootView;
    }



}
