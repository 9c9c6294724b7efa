/*
 * Lets the user pick a motor replacement reason from a spinner and, for the reason whose index
 * equals MotorReplacementReason.getLimit(), enter a comment that must be non-empty before Next is
 * enabled. onResume takes the MotorReplacementReport from wizardData, fetches the reason list from
 * SessionManager until one fetch succeeds, and restores the stored reason and comment. The reasons
 * list is shared with the spinner adapter, so it is refilled in place and the adapter notified.
 * The spinner and comment listeners write every change back into the report.
 */
package app.wizard2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import com.siemens.configapp.R;

import app.motor.MotorReplacementReason;
import app.motor.MotorReplacementReport;
import app.galrino.SessionManager;
import app.network.ErrorCallback;
import app.network.ErrorCode;
import app.wizard.SimpleSpinnerAdapter;

public class ReplaceMotorInfoFragment extends WizardFragment {

	private Spinner reasonSpinner;
	private EditText commentField;
	/**
	 * Filled in place on each successful fetch; the adapter holds this same list, so the field
	 * must not be reassigned.
	 */
	private List<MotorReplacementReason> reasons = new ArrayList<MotorReplacementReason>();
	private SimpleSpinnerAdapter reasonAdapter;
	private MotorReplacementReport wizardState;
	private LinearLayout commentLayout;
	/**
	 * Becomes true only after a successful fetch, so an error leads to another fetch on the next
	 * onResume.
	 */
	private boolean dataLoaded = false;

	@Override
	public void onResume() {

		if(wizardData instanceof MotorReplacementReport) {
			wizardState = (MotorReplacementReport) wizardData;
		} else {
			wizardActivity.finish();
			super.onResume();
			return;
		}

		if(!dataLoaded) {
			showProgress(getString(R.string.wizard_fragment_asset_overview_get_data_dialog));

			SessionManager.fetchMotorOptions(new ErrorCallback() {
				@Override
				public void onError(ErrorCode errorCode) {
					reasonAdapter.notifyDataSetChanged();
					hideProgress();
				}
				@Override
				public void onFinished() {
					reasons.clear();
					reasons.addAll(SessionManager.getMotorOptions());
					reasonAdapter.notifyDataSetChanged();

					if(wizardState.getReason() != null) {
						// The stored reason is shown at its list position, after the prompt row.
						reasonSpinner.setSelection(reasons.indexOf(wizardState.getReason()) + 1);
					}
					dataLoaded = true;
					hideProgress();
				}
			});
		} else {
			// indexOf returns -1 for a reason not in the list, so the selection falls to row 0,
			// the prompt; a reason at list index 2 lands on row 3. A new selection fires
			// onItemSelected, which stores the reason again.
			if(wizardState.getReason() != null) {
				reasonSpinner.setSelection(reasons.indexOf(wizardState.getReason()) + 1);
			}
		}

		if(wizardState.getComment() != null) {
			commentField.setText(wizardState.getComment());
		}

		// Applies the same Next and comment rules as the spinner listener to whichever row is
		// selected now.
		updateCommentVisibility();

		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.wizard_fragment_replace_motor_info, container, false);
		super.onCreateView(inflater, container, savedInstanceState);

		reasonSpinner = (Spinner) rootView.findViewById(R.id.spReason);
		commentField = (EditText) rootView.findViewById(R.id.etComment);
		commentLayout = (LinearLayout) rootView.findViewById(R.id.llComment);

		reasonAdapter = new SimpleSpinnerAdapter(getContext(), reasons);
		reasonSpinner.setAdapter(reasonAdapter);

		reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Row 0 is the prompt, so any later row is a real reason.
				if(position > 0) {
					enableNext();
				} else {
					disableNext();
				}

				if(position > 0 && ((MotorReplacementReason) reasonAdapter.getItem(position)).getIndex() == MotorReplacementReason.getLimit()) {
					commentLayout.setVisibility(View.VISIBLE);
					if(commentField.getText().toString().isEmpty()) {
						disableNext();
					} else {
						enableNext();
					}
				} else {
					commentLayout.setVisibility(View.GONE);
				}

				wizardState.setReason((MotorReplacementReason) reasonSpinner.getSelectedItem());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		commentField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty comment enables Next; the comment box is only shown for the reason
				// that needs it.
				if(!commentField.getText().toString().isEmpty()) {
					enableNext();
				} else {
					disableNext();
				}

				// The comment is stored even while the box is hidden, so text typed earlier stays
				// in the report after the reason changes.
				wizardState.setComment(commentField.getText().toString());
			}
		});

		return rootView;
	}

	private void updateCommentVisibility() {
		if(reasonSpinner.getSelectedItemPosition() > 0) {
			enableNext();
		} else {
			disableNext();
		}

		// the reason at this index needs a comment before going on
		if(reasonSpinner.getSelectedItemPosition() > 0 && ((MotorReplacementReason) reasonAdapter.getItem(reasonSpinner.getSelectedItemPosition())).getIndex() == MotorReplacementReason.getLimit()) {
			commentLayout.setVisibility(View.VISIBLE);
			if(commentField.getText().toString().isEmpty()) {
				disableNext();
			} else {
				enableNext();
			}
		} else {
			commentLayout.setVisibility(View.GONE);
		}
	}
}
