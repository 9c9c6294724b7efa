package com.siemens.configapp.activity.details.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.JsonWriter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Keep;

import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleCommand;
import com.siemens.configapp.activity.details.command.CommandEvent;
import com.siemens.configapp.activity.details.command.JsonRequestCommand;
import com.siemens.configapp.activity.details.command.SendCommand;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Sends user name and password to the target as a JSON getLogin command. Both fields are cleared
 * when the LOGIN command finishes or when the fragment is hidden.
 */
public class LoginFragment extends BaseSettingsFragment {

    private EditText           userNameField;
    private EditText           passwordField;

    private Button             sendButton;

    private boolean            loginPending;

    @Keep
    public static CharSequence getTitle( Context context ){
        return context.getString( R.string.detail_activity_login_title );
    }

    @Override
    public void onCmdFinished( CommandEvent commandEvent, String commandName, Object arg ) {

        // Fields are cleared only for a login sent from this fragment. Resetting the flag means a
        // repeated LOGIN event does not clear them again. The view changes run on the UI thread.
        if( commandName.equals(BleCommand.GetLogin.getName()) ){
            if( loginPending ){
                loginPending = false;

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        userNameField.setText("");
                        passwordField.setText("");
                    }
                });}
        }
    }

    /**
     * Callback after successful attach of the fragment.
     * There are no local member variables which have to be initialized here.
     *
     * @param savedInstanceState        if non-null, this fragment is being re-created from a previous saved state as given here
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate( R.layout.fragment_login, container, false );

        userNameField    = rootView.findViewById( R.id.tfUserName );
        passwordField    = rootView.findViewById( R.id.tfPassword );
        sendButton       = rootView.findViewById( R.id.btnSend  );

        // set callback to listen for the event: button "send clicked"
        sendButton.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick( final View v ){
                StringWriter stringWriter = new StringWriter();
                JsonWriter jsonWriter = new JsonWriter(stringWriter);
                try{
                    // Produces {"getLogin":{"user":"...","password":"..."}} from the current field
                    // contents.
                    jsonWriter.beginObject().name("getLogin")
                                .beginObject()
                                .name("user")
                                .value( userNameField.getText().toString() )
                                .name("password")
                                .value( passwordField.getText().toString() )
                                .endObject()
                            .endObject().close();
                }catch( IOException ex ){
                    ex.printStackTrace();
                }
                String command = stringWriter.toString();
                // send JSON command string to target
                addCommand( new JsonRequestCommand( "getLogin", command, device, null ) );

                // follow-up command to the target
                addCommand( new SendCommand( device, null ) );

                // Set after both requests are queued. onCmdFinished checks this flag before
                // clearing the fields.
                loginPending = true;
                executeCommands();
            }
        } );

        return rootView;
    }

    @Override
    public void setUserVisibleHint( boolean visible ){

        super.setUserVisibleHint(visible);

        String title = "setUserVisibileHint: visible = " + visible + ", firstView = " + firstView + ", attached = " + attached + ", viewCreated = " + viewCreated;

        //clear the entered credentials when the fragment becomes invisible
        if( !visible ){
            EditText passwordField = this.passwordField;
            if( passwordField != null && userNameField != null ){
                passwordField.setText( "" );
                userNameField.setText( "" );
            }
        }
    }
}
