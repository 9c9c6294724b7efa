/*
 * Runs a multi-page wizard against the connected BLE device. The launching intent supplies the
 * wizard type, a list of page descriptors and a start page, and these feed a pager adapter whose
 * fragments handle the Next and Back buttons. During creation it reads the device serial number.
 * When that read succeeds it builds the protocol request that matches the wizard type and hands it
 * to the first page. While started it listens for connection state changes: a disconnect either
 * finishes the activity or shows a warning whose button finishes it, and the Back key asks for
 * confirmation before leaving.
 */
package com.siemens.configapp.activity.wizard;

import app.config.HelpTarget;
import app.dialog.InfoDialog;
import app.wizard.WizardPagerAdapter;
import app.motor.AssetHolder;
import app.motor.AssetRegistration;
import app.motor.AssetReplacement;
import app.motor.BoxReplacement;
import app.motor.MotorData;
import app.motor.MotorReplacementReport;
import app.motor.ProtocolRequest;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.HelpActivity;
import com.siemens.configapp.HelpActivity.HelpPage;
import com.siemens.configapp.MyApplication;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.wizard.WizardLauncher.WizardType;
import com.siemens.configapp.views.SwipeDisabledViewPager;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.BleDevice;
import com.siemens.lib_ble_v2.ConnectionListener;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;

import java.lang.reflect.Field;
import java.util.List;

public class WizardActivity extends BaseActivity implements ConnectionListener {
	
	/** Action run once the user confirms a dialog. */
	public interface Callback {
		void onConfirm();
	}

	private final static int FIRMWARE_UPDATE_STEPS_MAX = 3;
	private final static long UPLOAD_PROGRESS_TIMEOUT = 10000;
	private final String tag = getClass().getSimpleName();
	private SwipeDisabledViewPager viewPager;
	private Button nextButton, backButton;
	private BleDevice deviceConnection;
	private ImageView helpImage;
	/**
	 * Set from the pager's scroll callback and used to choose the help page; it starts at 0, the
	 * pager's first page.
	 */
	private int currentPage = 0;
	private WizardType wizardType;
	private WizardPagerAdapter adapter;
	private android.widget.TextView uploadProgressText;
	private LinearLayout uploadProgressLayout;
	private ProgressBar uploadProgressBar;
	private boolean flagUnused = false;
	/**
	 * Page descriptors from the intent, in page order. The same list builds the adapter, so an
	 * index here matches an adapter position.
	 */
	private List pages;
	
	/**
	 * When true, a disconnect closes the wizard at once instead of showing the warning dialog. The
	 * field is public, so other code may set it.
	 */
	public boolean finishOnDisconnect = false;
	
	/** if set, connection state changes are ignored */
	private boolean stateChangesIgnored = false;
	
	/**
	 * The fragment's own help page wins; the descriptor's help page from the intent list is used
	 * only when the fragment returns null.
	 */
	private void showCurrentHelp() {
		HelpPage page = ( adapter.getItem(currentPage).getHelpPage() == null) ?
				((HelpTarget)pages.get(currentPage)).getHelpPage() : adapter.getItem(currentPage).getHelpPage();
		openHelp(page);
	}

	private void openHelp(HelpPage page) {
		Intent i = new Intent(this,HelpActivity.class);
		i.putExtra("PAGE",page);
		startActivity(i);
	}

	@Override
	public void onDisconnected() {
	}
	@Override
	protected void onConnectivityChanged(boolean isConnected) {
	}
	@Override
	public void onStateChanged(ConnectionState newState, ConnectionState in_prev) {

		
		ConnectionState prev = in_prev;
		new StringBuilder().append("onStateChange: prev: ").append(prev).append(", new: ").append(newState);
		
		// While this flag is set every transition is dropped, disconnects included.
		if (stateChangesIgnored)
			return;
		
		// Only DISCONNECTED and DISCONNECTING react. The dialog work is posted with runOnUiThread
		// because views may only be touched on the UI thread.
		switch(newState) {
			case DISCONNECTED:
			case DISCONNECTING:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Any open progress dialog is closed first so it is not left on screen
						// over the finish or the warning.
						dismissProgressDialog();
						if (finishOnDisconnect) {
							finish();
						} else {
							// Without finishOnDisconnect the user sees a connection-timeout
							// warning, and the wizard closes only when OK is pressed.
							InfoDialog dialog = new InfoDialog.InfoDialogBuilder(WizardActivity.this)
									.setTitle(WizardActivity.this.getString(R.string.ble_error_title))
									.setMessage(WizardActivity.this.getString(R.string.ble_error_msg_connection_timeout))
									.setIconType(InfoDialog.IconType.WARNING)
									.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dismissProgressDialog();
											WizardActivity.this.finish();
										}
									}).build();
							dialog.show();
						}
					}
				});
				break;
			default:
				break;

		}
	}
	
	/**
	 * Posted to the UI thread, so this can be called from a BLE callback; enableNextButton sets
	 * the button directly and therefore needs the UI thread.
	 */
	public void disableNextButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				nextButton.setEnabled(false);
			}
		});
	}
	
	public void enableNextButton() {
		nextButton.setEnabled(true);
	}
	
	public WizardType getWizardType() {
		return wizardType;
	}

	@Override
	public void onLoginFinished() {
	}
	
	public void goToNextPage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The index is read inside the posted runnable, so two quick calls each advance
				// one step from the page current at that moment.
				viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
			}
		});
	}
	
	public void goToPreviousPage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
			}
		});

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	    
		// Results of activities started from pages arrive here, so they are passed on to the
		// adapter after the default handling.
		adapter.dispatchActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  initialized = true;
	  setContentView(R.layout.activity_wizard);
	  initViews();
	  viewPager = (SwipeDisabledViewPager) findViewById(R.id.wizard_view_pager);
	  nextButton = (Button) findViewById(R.id.wizard_btn_next);
	  backButton = (Button) findViewById(R.id.wizard_btn_back);
	  helpImage = (ImageView) findViewById(R.id.imHelp);
	  
	  this.uploadProgressText = (android.widget.TextView) findViewById(R.id.uploadProgressMsg);
	  this.uploadProgressLayout = (LinearLayout) findViewById(R.id.uploadProgressLayout);
	  // The upload progress area starts hidden.
	  uploadProgressLayout.setVisibility(View.GONE);
	  uploadProgressBar = (ProgressBar) findViewById(R.id.uploadProgress);
	  currentPage = 0;
	  
	  helpImage.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				showCurrentHelp();
			}
		});
	  
	  // The extras must hold WIZARD_TYPE, PAGES_LIST and PAGE, as both WizardLauncher methods
	  // provide; DIGITAL_TWIN is read only for RATING_PLATE.
	  Bundle b = getIntent().getExtras();
	  wizardType = (WizardType) b.getSerializable("WIZARD_TYPE");
	  MotorData twin = null;	
	  if (wizardType == WizardLauncher.WizardType.RATING_PLATE) {
		  twin = (MotorData)b.getSerializable("DIGITAL_TWIN");
		  if (twin != null) {
		      new StringBuilder().append("got Twin: \n").append(twin.toJson());
		  }
	  }
	  
	  ActionBar ab = getSupportActionBar();
	  if (ab != null) {
		  ab.setDisplayHomeAsUpEnabled(true);
		  ab.setDisplayShowHomeEnabled(true);
		  ab.setDisplayShowCustomEnabled(false);
		  // WizardTitles.getTitle unboxes its map value, so every WizardType needs a title entry
		  // or this throws.
		  ab.setTitle(WizardTitles.getTitle(wizardType));
		  ab.setDisplayShowTitleEnabled(true);
		  // let a long title scroll as a marquee
		  try {
				// Reflection reaches the action bar's private title view. If the field is missing
				// or inaccessible, the exception is swallowed and the title keeps its default
				// behaviour.
				Field aField =  ab.getClass().getDeclaredField("mTitleTextView");
				aField.setAccessible(true);		    
			    TextView titleInstance = (TextView) aField.get(ab);		      
			    titleInstance.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			    titleInstance.setFocusable(true);
			    titleInstance.setFocusableInTouchMode(true);
			    titleInstance.requestFocus();
			    titleInstance.setSingleLine(true);
			    // A marquee only scrolls while the view is selected, and a repeat limit of -1
			    // makes it repeat indefinitely.
			    titleInstance.setSelected(true);
			    titleInstance.setMarqueeRepeatLimit(-1);			    
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			}
	  }

	  // This must not be null: read() below is called on it unchecked.
	  deviceConnection = MyApplication.getInstance().getConnectedDevice();
	  pages =  (List) b.getSerializable("PAGES_LIST");
	  new StringBuilder().append("pages.size() = ").append(pages.size());
	  adapter = new WizardPagerAdapter(pages, getSupportFragmentManager(),this, deviceConnection);
	  // The twin is handed to the adapter before the adapter is attached to the pager.
	  if ((twin != null) && (wizardType == WizardLauncher.WizardType.RATING_PLATE)) {
		  adapter.forwardState(twin);
	  }
	  viewPager.setAdapter(adapter);
	  
	  
	  backButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				// The buttons do not move the pager themselves. The visible fragment decides what
				// to do and may call goToPreviousPage or goToNextPage.
				adapter.getItem(viewPager.getCurrentItem()).onPrevious();
			}
		});
	  nextButton.setOnClickListener(new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			adapter.getItem(viewPager.getCurrentItem()).onNextPressed();
		}
	  });
	  
	  // The progress dialog stays up until the serial-number read ends, whether it succeeds or
	  // fails.
	  showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);
	  // The first page gets its request object only when this read succeeds; on error it gets no
	  // wizard data from here.
	  deviceConnection.read(new DeviceParameter[] {DeviceParameter.SERIAL_NUMBER}, new ResultCallback() {			
		@Override
		public void onSuccess() {
			runOnUiThread(new Runnable() {					
				@Override
				public void run() {
					ProtocolRequest r = null;
					// Each type gets its own request class, stamped with the device's API version.
					// RATING_PLATE goes through setSecondaryWizardData and the others through
					// setWizardData. Only REPLACE_MODULE also copies the serial number just read
					// from DeviceParameter.SERIAL_NUMBER.
					switch (wizardType) {						
						case COMMISSIONING:
							r = new AssetRegistration();
							r.setFirmwareProtocolVersion(WizardActivity.this.deviceConnection.getVersion().getApiVersion());
							adapter.getItem(0).setWizardData(r);
							break;
							
						case REPLACE_MOTOR:
							r = new MotorReplacementReport();
							r.setFirmwareProtocolVersion(WizardActivity.this.deviceConnection.getVersion().getApiVersion());
							adapter.getItem(0).setWizardData(r);
							break;
							
						case REPLACE_MODULE:
							r = new BoxReplacement();
							r.setFirmwareProtocolVersion(WizardActivity.this.deviceConnection.getVersion().getApiVersion());
							((BoxReplacement)r).setAgentSerialNumber((String) DeviceParameter.SERIAL_NUMBER.getValue());
							adapter.getItem(0).setWizardData(r);
							break;
							
						case RATING_PLATE:
							r = new AssetHolder();
							r.setFirmwareProtocolVersion(WizardActivity.this.deviceConnection.getVersion().getApiVersion());
							adapter.getItem(0).setSecondaryWizardData(r);
							break;
							
						case REPLACE_ASSET:
							r = new AssetReplacement();
						    r.setFirmwareProtocolVersion(WizardActivity.this.deviceConnection.getVersion().getApiVersion());
							adapter.getItem(0).setWizardData(r);
							break;
					}
				WizardActivity.this.dismissProgressDialog();
				}
			});
		}
		
		@Override
		public void onError(final BleError error) {
			WizardActivity.this.dismissProgressDialog();
			WizardActivity.this.runOnUiThread(new Runnable() {					
				@Override
				public void run() {
					// The message is the fixed prefix followed by the BleError's string form.
					Toast.makeText(WizardActivity.this, "Failed " + error, Toast.LENGTH_SHORT).show();
					WizardActivity.this.dismissProgressDialog();
				}});
		}});
	  

	  viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		  @Override
		  public void onPageScrollStateChanged(int state) {
		  }
		  @Override
		  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		    new StringBuilder().append("page Scrolled, position: ").append(position);
		    // Back is disabled only on page 0. onPageShown runs on every scroll callback, so a
		    // page can receive it several times for one visit.
		    currentPage = position;
		    backButton.setEnabled(position > 0);
		    new StringBuilder().append("childCount: ").append(adapter.getCount());
		    adapter.getItem(position).onPageShown();
		    
		  }
		  @Override
		  public void onPageSelected(int state) {
		  }
	  });
	  
	  // The cast unboxes, so a missing PAGE extra throws here. WizardLauncher always sends -1,
	  // which leaves the pager on page 0; a value of 0 or more selects that page.
	  int pg = (int) b.getSerializable("PAGE");
	  if (pg >= 0)
		  runOnUiThread(new Runnable() {
			  @Override
			  public void run() {
				  	viewPager.setCurrentItem(pg);
			  }
		  });
	  
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_menu, menu);
		return true;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if (deviceConnection != null) {
			// The listener is removed here as well as in onStop.
			deviceConnection.removeListener(this);
		}
	}
	
	
  
  /**
   * Only back is reported as handled. Back asks for confirmation first: yes closes the wizard, no
   * only dismisses the dialog.
   */
  @Override
	public boolean onKeyDown(int i, KeyEvent keyEvent) {
	switch (i) {
	
	case KeyEvent.KEYCODE_BACK:
		InfoDialog.InfoDialogBuilder b = new InfoDialog.InfoDialogBuilder(this);
		
		// RATING_PLATE wizards use their own exit title and text.
		if (wizardType == WizardLauncher.WizardType.RATING_PLATE) {
			b.setTitle(R.string.wizard_fragment_misavia_exit_dialog_title);
			b.setMessage(R.string.wizard_fragment_misavia_exit_dialog_text);
		} else {
			b.setTitle(R.string.wizard_finish_for_sure_title);
			b.setMessage(R.string.wizard_finish_for_sure_message);
		}
		b.setIconType(InfoDialog.IconType.QUESTION);
		b.setPositiveButton(android.R.string.yes, new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		b.setNegativeText(android.R.string.no);


		InfoDialog dialog = b.build();
		dialog.show();
		break;				
	}
	// Back returns true without calling super, so the activity closes only when the dialog's yes
	// button calls finish.
	return i == KeyEvent.KEYCODE_BACK || super.onKeyDown(i, keyEvent);
}

	@Override
	public void onStart() {
		super.onStart();
		if (deviceConnection != null) {
			// The listener is registered only between onStart and onStop, so state changes while
			// the activity is stopped do not reach onStateChanged.
			deviceConnection.addListener(this);
		}
	}

	@Override
	public void onStop() {
		if (deviceConnection != null) {
			deviceConnection.removeListener(this);
		}
		super.onStop();
	}

}
