/*
 * Supplies up to two info rows, a blink hint and an onboarding hint, each shown while its boolean
 * flag is set. getItemCount counts the set flags. bindInfo maps position 0 to the blink hint when
 * that hint is showing, and otherwise to the onboarding hint. Each holder records which kind it
 * displays, so dismissInfoItem can clear the matching flag and refresh the whole list.
 */
package device.overview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.siemens.configapp.R;

public class DeviceInfoAdapter extends RecyclerView.Adapter<DeviceInfoAdapter.InfoViewHolder> {
    private final Activity activity;

    public class InfoViewHolder extends RecyclerView.ViewHolder {
        /**
         * 0 for the blink hint and 1 for the onboarding hint, as set by bindInfo; dismissInfoItem
         * reads it to choose which flag to clear.
         */
        private int kind;

        private TextView infoText;

        public InfoViewHolder(View itemView) {
            super(itemView);
            infoText = itemView.findViewById(R.id.tvInfoText);
        }

        public void setInfo(final String text, final int pKind) {
            infoText.setText(text);
            kind = pKind;
        }
    }
    private String onboardingText;
    private String blinkText;

    private boolean showBlink;
    private boolean showOnboarding;

    public void dismissInfoItem(RecyclerView.ViewHolder holder) {
        if (holder == null || !(holder instanceof DeviceInfoAdapter.InfoViewHolder)) return;
        // A kind-0 holder clears the blink flag only while blink is shown. Every other case,
        // including a kind-0 holder after blink is already hidden, clears the onboarding flag.
        if (((InfoViewHolder)holder).kind == 0 && showBlink) {
            showBlink = false;
        } else {
            showOnboarding = false;
        }
        notifyDataSetChanged();
    }

    public DeviceInfoAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // Row count follows the flags: both set gives 2, so position 0 is blink and position 1 is
        // onboarding.
        int count = 0;
        if (showBlink) count++;
        if (showOnboarding) count++;
        return count;
    }

    @Override
    public void onBindViewHolder(DeviceInfoAdapter.InfoViewHolder holder, int position) {
        bindInfo(holder, position);
    }

    public void bindInfo(InfoViewHolder holder, int position) {
        if (position == 0 ) {
            if (showBlink) {
                // Message text is loaded from resources on first bind and cached for later binds.
                if (blinkText == null) {
                    blinkText = activity.getString(R.string.msg_dialog_overview_info_blink);
                }
                holder.setInfo(blinkText, 0);
                return;
            } else if (onboardingText == null) {
                onboardingText = activity.getString(R.string.msg_dialog_overview_info_onboarding);
            }
        } else {
            if (onboardingText == null) {
                onboardingText = activity.getString(R.string.msg_dialog_overview_info_onboarding);
            }
        }
        holder.setInfo(onboardingText, 1);
    }

    @Override
    public DeviceInfoAdapter.InfoViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new InfoViewHolder((RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.device_overview_info_item_layout,
                parent, false));
    }


    public void showBlinkInfo() {
        // Guarded so a repeat call while the hint is already shown does not force a full refresh.
        if (!showBlink) {
            showBlink = true;
            notifyDataSetChanged();
        }
    }
}
