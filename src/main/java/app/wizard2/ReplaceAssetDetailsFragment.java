/*
 * Lets the user enter the product number and serial number of the replacement asset. Each value is
 * trimmed and written straight into the shared AssetReplacement on every edit, and Next is enabled
 * only while both are non-empty. onResume copies the stored values into the fields, which fires
 * the watchers and so re-evaluates Next.
 */
package app.wizard2;

import app.motor.AssetReplacement;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.wizard.WizardLauncher;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public class ReplaceAssetDetailsFragment extends WizardFragment
{

	private TextView titleView;
	private EditText mlfbField;
	private EditText serialNumberField;

	/**
	 * Assigned in onResume; the watchers dereference it on every edit.
	 */
	private AssetReplacement assetState;

	private boolean detailsLoaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		rootView = inflater.inflate(R.layout.wizard_fragment_replace_asset_details, container, false);
		super.onCreateView(inflater, container, savedInstanceState);

		mlfbField = (EditText) rootView.findViewById(R.id.tfMlfb);
		serialNumberField = (EditText) rootView.findViewById(R.id.tfSerialNumber);

		// The title is replaced only for the REPLACE_MOTOR wizard type; other types keep the
		// layout's text.
		if (getWizardStep() == WizardLauncher.WizardType.REPLACE_MOTOR)
		{
			titleView = rootView.findViewById(R.id.tvTitle);
			titleView.setText(R.string.wizard_fragment_new_motor_details_title);
		}

		TextWatcher mlfbListener = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Example: "  ABC " is stored as "ABC"; whitespace-only input counts as empty and
				// disables Next.
				assetState.getAsset().setMlfb(mlfbField.getText().toString().trim());

				if(!assetState.getAsset().getSerialNumber().isEmpty() && !assetState.getAsset().getMlfb().isEmpty())
				{
					enableNext();
				}
				else
				{
					disableNext();
				}
			}
		};

		TextWatcher serialNumberListener = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				assetState.getAsset().setSerialNumber(serialNumberField.getText().toString().trim());

				if(!assetState.getAsset().getSerialNumber().isEmpty() && !assetState.getAsset().getMlfb().isEmpty())
				{
					enableNext();
				}
				else
				{
					disableNext();
				}
			}
		};

		mlfbField.addTextChangedListener(mlfbListener);
		serialNumberField.addTextChangedListener(serialNumberListener);

		return rootView;
	}

	@Override
	public void onResume()
	{
		// Any other kind of wizard data finishes the wizard; super.onResume still runs on both
		// paths.
		if (wizardData instanceof AssetReplacement)
		{
			assetState = (AssetReplacement) wizardData;

		} else
		{
			wizardActivity.finish();
			super.onResume();
			return;
		}

		// Setting the text fires the watchers, which write the same values back and set the Next
		// state.
		serialNumberField.setText(assetState.getAsset().getSerialNumber());
		mlfbField.setText(assetState.getAsset().getMlfb());

		super.onResume();
	}
}
