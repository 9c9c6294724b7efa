/*
 * Builds a list of device actions for the connected device, with one row for each feature flag
 * that is on. Some rows appear only when the static AppConfig.onboarded flag is true, and one only
 * when it is false. onCreateView fills a SmafuAdapter with SmafuItem rows. Each row's button does
 * one of four things: launches the commissioning wizard, opens the offboarding activity, sends a
 * command straight away, or goes through a yes/no dialog first. That dialog is confirmAction, or a
 * separate reboot dialog. Commands go out through the inherited sendCommand, or through addCommand
 * followed by executeCommands. Confirming an OFFBOARD or FacResDF command clears
 * AppConfig.onboarded and calls updateDeviceState, which is also called when the offboarding
 * activity returns.
 */
package com.siemens.configapp.activity.details.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.JsonWriter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.offboarding.OffBoardingActivity;
import com.siemens.configapp.activity.wizard.WizardLauncher;
import com.siemens.configapp.views.SiemensSansBold;
import com.siemens.configapp.views.SiemensSansRoman;

import com.siemens.configapp.activity.details.command.JsonRequestCommand;
import com.siemens.lib_ble_v2.BleCommand;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class SmafuFragment extends BaseSettingsFragment{

    @Keep
    static public CharSequence getTitle(Context context) {
        return context.getString(R.string.detail_activity_simotics_connect_title);
    }

    /**
     * One action row. Its strings are resolved from resource ids once, at construction, through
     * the outer fragment's context field, so that field must already be set when an item is built;
     * later locale changes do not reach an existing item.
     */
    private class SmafuItem {
        private String title;
        private String description;
        private String buttonText;
        private int iconRes;
        private OnClickListener listener;
        /**
         * Defaults to true; only the six-argument constructor can turn a row off, which disables
         * its button in getView.
         */
        private boolean enabled=true;

        /**
         * Leaves the row enabled. Each of the three string ids must name an existing string
         * resource, or Resources.getString throws before the item exists.
         */
        public SmafuItem(int iconRes, int titleRes, int descRes, int buttonStringRes, OnClickListener onClickListener) {
            this.iconRes = iconRes;
            this.title = context.getResources().getString(titleRes);
            this.description = context.getResources().getString(descRes);
            this.setButtonText(context.getResources().getString(buttonStringRes));
            setListener(onClickListener);
        }

        /**
         * Same as the other constructor but with an explicit enabled state; here it is used only
         * for the offboarding row that is shown as unavailable.
         */
        public SmafuItem(int iconRes, int titleRes, int descRes, int buttonStringRes, OnClickListener onClickListener, boolean enabled) {
            this.iconRes = iconRes;
            this.title = context.getResources().getString(titleRes);
            this.description = context.getResources().getString(descRes);
            this.setButtonText(context.getResources().getString(buttonStringRes));
            setListener(onClickListener);
            this.enabled=enabled;
        }

        public OnClickListener getListener() {
            return listener;
        }

        public void setListener(OnClickListener listener) {
            this.listener = listener;
        }

        public String getButtonText() {
            return buttonText;
        }

        public void setButtonText(String buttonText) {
            this.buttonText = buttonText;
        }

        public String getDescription() {
            return description;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getTitle() {
            return title;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
    /**
     * Keeps its own items list next to the one inside ArrayAdapter; getItem and getCount read only
     * this list, so rows must be added through add(SmafuItem) to be shown.
     */
    private class SmafuAdapter extends ArrayAdapter<SmafuItem> {

        private List<SmafuItem> items = new ArrayList<>();

        public SmafuAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * Writes to the local list first, then to the base adapter, whose add notifies the
         * attached ListView by default so the new row appears without a separate
         * notifyDataSetChanged call.
         */
        public void add(SmafuItem object) {
            items.add(object);
            super.add(object);
        }

        /**
         * The index must lie between zero and getCount() minus one; otherwise List.get throws
         * IndexOutOfBoundsException.
         */
        public SmafuItem getItem(int index) {
            return this.items.get(index);
        }

        public int getCount() {
            return this.items.size();
        }

        /**
         * Uses the view-holder pattern. A new row is inflated and its child views cached once; a
         * recycled row reads the holder back from its tag. Every visible property is then rebound,
         * so a reused row keeps nothing from the item it showed before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // attachToRoot is false because ListView adds the row itself; passing parent still
                // lets the row's layout parameters be resolved.
                convertView = inflater.inflate(R.layout.fragment_smafu_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.imgDesc);
                viewHolder.title = convertView.findViewById(R.id.tfTitle);
                viewHolder.description = convertView.findViewById(R.id.tfDesc);
                viewHolder.actionButton = convertView.findViewById(R.id.btnAction);
                // Storing the holder in the tag means findViewById runs once per inflated row, not
                // on every scroll.
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            SmafuItem smafuItem = getItem(position);

            viewHolder.icon.setImageResource(smafuItem.getIconRes());
            viewHolder.title.setText(smafuItem.getTitle());
            viewHolder.description.setText(smafuItem.getDescription());
            viewHolder.actionButton.setText(smafuItem.getButtonText());
            viewHolder.actionButton.setOnClickListener(smafuItem.getListener());
            // Must be set on every bind, because a recycled view may come from a row that was
            // disabled, such as the unavailable offboarding row.
            viewHolder.actionButton.setEnabled(smafuItem.isEnabled());
            return convertView;
        }

        /**
         * The field types must match the view classes in fragment_smafu_list_item, or the generic
         * findViewById assignments throw ClassCastException.
         */
        class ViewHolder {
            ImageView icon;
            SiemensSansBold title;
            SiemensSansRoman description;
            Button actionButton;
        }
    }

    private ListView listView;
    private SmafuAdapter adapter;
    /**
     * The set and order of rows is decided once, each time the view is created, from the feature
     * flags and AppConfig.onboarded. Nothing in this class adds or removes rows later, so a change
     * to onboarded only shows in the list after onCreateView runs again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //inflate the layout
        rootView = inflater.inflate(R.layout.fragment_smafu, container, false);
        listView = rootView.findViewById(R.id.smafuList);
        // The adapter is attached before any item is added; this works because each add notifies
        // the ListView.
        adapter = new SmafuAdapter(context, R.layout.fragment_smafu_list_item);
        listView.setAdapter(adapter);
        // Both conditions must hold. The wizard row appears only while the device is not
        // onboarded, which is the opposite of the offboarding rows below.
        if(FeatureFlags.COMMISSIONING_WIZARD.isEnabled()) {
            if(!AppConfig.onboarded) {
                adapter.add(new SmafuItem(
                        R.drawable.ic_info_default_32dp,
                        R.string.smafu_wizard_button,
                        R.string.smafu_wizard_text,
                        R.string.smafu_wizard_button,
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                WizardLauncher wizard = new WizardLauncher(WizardLauncher.WizardType.COMMISSIONING);
                                wizard.startWizard(getContext());
                            }
                        }));
            }
        }
        // The three offboarding flags each add their own row, with the same title and description,
        // whenever the app is onboarded. With two of them on, two offboarding rows appear, each
        // with its own button behaviour.
        if(FeatureFlags.OFFBOARDING.isEnabled()) {
            if(AppConfig.onboarded) {
                adapter.add(new SmafuItem(
                        R.drawable.ic_info_default_32dp,
                        R.string.fragment_smafu_funct_offboarding_title,
                        R.string.fragment_smafu_funct_offboarding_desc,
                        R.string.fragment_smafu_funct_offboarding_button_text,
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startOffboarding();
                            }
                        }));
            }
        }
        // Unlike the row above, which opens an activity, this row sends OFFBOARD through
        // confirmAction, which clears AppConfig.onboarded after the user confirms.
        if(FeatureFlags.OFFBOARDING_COMMAND.isEnabled()) {
            if(AppConfig.onboarded) {
                adapter.add(new SmafuItem(
                        R.drawable.ic_info_default_32dp,
                        R.string.fragment_smafu_funct_offboarding_title,
                        R.string.fragment_smafu_funct_offboarding_desc,
                        R.string.fragment_smafu_funct_offboarding_button_text,
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmAction(getString(R.string.fragment_smafu_funct_offboarding_title),BleCommand.OFFBOARD.getName());
                            }
                        }));
            }
        }
        // Built with enabled set to false, so the button is drawn disabled and cannot be clicked,
        // even though a listener is attached.
        if(FeatureFlags.OFFBOARDING_UNAVAILABLE.isEnabled()) {
            if(AppConfig.onboarded) {
                adapter.add(new SmafuItem(
                        R.drawable.ic_info_default_32dp,
                        R.string.fragment_smafu_funct_offboarding_title,
                        R.string.fragment_smafu_funct_offboarding_desc,
                        R.string.fragment_smafu_funct_offboarding_button_text_unavailable,
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startOffboarding();
                            }
                        },
                        false));
            }
        }
        // BLINK, BATTERY_RESET, both factory resets and REBOOT do not depend on
        // AppConfig.onboarded, so they show whenever their flag is on.
        if(FeatureFlags.BLINK.isEnabled()) {
            adapter.add(new SmafuItem(
                R.drawable.blink_default_32,
                R.string.fragment_smafu_funct_blink_title,
                R.string.fragment_smafu_funct_blink_desc,
                R.string.fragment_smafu_funct_blink_button_text,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sent at once, with no confirmation dialog, unlike the reset and offboard
                        // actions.
                        sendCommand(BleCommand.LEDBlink.getName());
                    }
                }));
        }
        if(FeatureFlags.MSPH_SYNC.isEnabled()) {
            if(AppConfig.onboarded) {
                adapter.add(new SmafuItem(
                        R.drawable.ic_info_default_32dp,
                        R.string.fragment_smafu_funct_msph_sync_title,
                        R.string.fragment_smafu_funct_msph_sync_desc,
                        R.string.fragment_smafu_funct_msph_sync_button_text,
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                syncMsph();
                            }
                        }));
            }
        }
        if(FeatureFlags.BATTERY_RESET.isEnabled()) {
            adapter.add(new SmafuItem(
                    R.drawable.ic_info_default_32dp,
                    R.string.fragment_smafu_funct_battery_reset_title,
                    R.string.fragment_smafu_funct_battery_reset_desc,
                    R.string.fragment_smafu_funct_battery_reset_button_text,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmAction(getString(R.string.fragment_smafu_funct_battery_reset_title),BleCommand.BattRepl.getName());
                        }
                    }));
        }
        if(FeatureFlags.FACTORY_RESET_PW.isEnabled()) {
            adapter.add(new SmafuItem(
                    R.drawable.ic_info_default_32dp,
                    R.string.fragment_smafu_funct_factory_reset_pw_title,
                    R.string.fragment_smafu_funct_factory_reset_pw_desc,
                    R.string.fragment_smafu_funct_factory_reset_pw_button_text,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmAction(getString(R.string.fragment_smafu_funct_factory_reset_pw_title),BleCommand.FacResPW.getName());
                        }
                    }));
        }
        if(FeatureFlags.REBOOT.isEnabled()) {
            adapter.add(new SmafuItem(
                    R.drawable.ic_restart_32dp,
                    R.string.fragment_smafu_funct_reboot_title,
                    R.string.fragment_smafu_funct_reboot_desc,
                    R.string.fragment_smafu_funct_reboot_button_text,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reboot uses its own dialog rather than confirmAction, so it never
                            // shows a password field and never touches AppConfig.onboarded.
                            AlertDialog.Builder dialogAlert = new AlertDialog.Builder(getContext());
                            dialogAlert.setTitle(getString(R.string.dlg_restart_sidrive_title))
                                    .setIcon(R.drawable.ic_question)
                                    .setMessage(R.string.dlg_restart_sidrive_message)
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // just close dialog
                                            if (!getActivity().isFinishing()) {
                                                dialog.dismiss();
                                            }
                                        }
                                    })
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The reboot command is sent only inside this check;
                                            // pressing yes while the activity is finishing sends
                                            // nothing.
                                            if (!getActivity().isFinishing()) {
                                                // restart the device
                                                dialog.dismiss();
                                                sendCommand(BleCommand.DoReboot.getName());
                                            }
                                        }
                                    });
                            dialogAlert.create().show();
                        }
                    }));
        }
        if(FeatureFlags.FACTORY_RESET_DF.isEnabled()) {
            adapter.add(new SmafuItem(
                    R.drawable.ic_info_default_32dp,
                    R.string.fragment_smafu_funct_factory_reset_df_title,
                    R.string.fragment_smafu_funct_factory_reset_df_desc,
                    R.string.fragment_smafu_funct_factory_reset_df_button_text,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmAction(getString(R.string.fragment_smafu_funct_factory_reset_df_title),BleCommand.FacResDF.getName());
                        }
                    }));
        }
        return rootView;
    }
    /**
     * Shows a yes/no dialog whose message is the given title formatted into a resource template.
     * When the user confirms, the dialog sends cmd. For FacResPW with FACTORY_RESET_PW_WIFI on, a
     * label and a masked text field are added to the dialog. A FacResPW sent to a device whose API
     * version is above zero goes as a JSON request that carries the field's text. Any other
     * command, or FacResPW to an API version of zero or less, goes through sendCommand. Confirming
     * OFFBOARD or FacResDF also clears the onboarded state.
     */
    public void confirmAction(String title, String cmd) {
        // Final copy so the anonymous dialog listeners below can capture the command.
        final String COMMAND=cmd;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        // Created for every command, but placed in the dialog only in the FacResPW WiFi case
        // below; for other commands it is never shown.
        final EditText input = new EditText(getContext());
        // The password variation masks the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setMaxLines(1);
        // Tapping the field sets the password input type and transformation method again, so the
        // text stays masked after a tap.
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        TextView passLabel=new TextView(getContext());
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // the factory reset may take a new wifi password
        if (COMMAND.equals(BleCommand.FacResPW.getName()) && FeatureFlags.FACTORY_RESET_PW_WIFI.isEnabled()) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // These margins are raw pixels, not density-independent units, so the spacing looks
            // different on screens of different density.
            lp.setMargins(50, 30, 50, 0);
            input.setLayoutParams(lp);
            passLabel.setText(getString(R.string.fragment_smafu_funct_factory_reset_pw_wifi));
            passLabel.setLayoutParams(lp);
            layout.addView(passLabel);
            layout.addView(input);
            // setView is called only in this branch; every other command gets a dialog with a
            // message and no input.
            dialogBuilder.setView(layout);
        }
        dialogBuilder.setTitle(getString(R.string.dlg_confirm_action_command_title))
                .setIcon(R.drawable.ic_question)
                .setMessage(String.format(getString(R.string.dlg_confirm_action_command_message), title))
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // just close dialog
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed before the command is sent, so sending, or a slow
                        // command, does not keep it on screen.
                        dialog.dismiss();
                        // send confirmed command
                        if(COMMAND.equals("FacResPW") && device.getVersion().getApiVersion()>0) {
                            StringWriter io = new StringWriter();
                            JsonWriter jw = new JsonWriter(io);
                            try {
                                jw.beginObject().name(BleCommand.FacResPW.getName());
                                jw.beginObject().name("wifipw").value(input.getText().toString()).endObject();
                                jw.endObject();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            addCommand(new JsonRequestCommand(COMMAND, io.toString(), device, null));
                            // addCommand only queues the request; executeCommands is what runs the
                            // queue, so both calls are needed, in this order.
                            executeCommands();
                        } else {
                            sendCommand(COMMAND);
                        }
                        // The name match ignores case. The flag is cleared as soon as the command
                        // has been handed off, without waiting for any reply from the device, and
                        // updateDeviceState then refreshes the state.
                        if (COMMAND != null && (COMMAND.equalsIgnoreCase(BleCommand.OFFBOARD.getName()) || COMMAND.equalsIgnoreCase(BleCommand.FacResDF.getName()))) {
                            AppConfig.onboarded = false;
                            updateDeviceState();
                        }
                    }
                });
        dialogBuilder.create().show();
    }
    /**
     * Starts the offboarding screen with request code 602, which onActivityResult uses to refresh
     * the device state when that screen returns.
     */
    public void startOffboarding() {
        Intent intent=new Intent(context, OffBoardingActivity.class);
        startActivityForResult(intent, 602);
    }
    /**
     * Codes 602 and 601 both refresh the device state, whatever the result code or data. This
     * class starts only 602 itself. Any other code builds a message and does nothing else.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 602:
                updateDeviceState();
                break;
            case 601:
                updateDeviceState();
                break;
            default:
                String dbgMsg = "Unknown requestCode " + requestCode;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
