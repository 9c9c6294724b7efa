/*
 * Non-cancelable dialog showing a wifi check by cross-fading between a progress bar, an ok image
 * and a fail image, then fading in close and retest buttons. The caller drives it: showProgress
 * sets the initial state at once, showSuccess or showFailure end a run, and restartTest returns to
 * progress. The buttons are handed out through getters so the caller attaches their click
 * handlers. Every view field is set in onCreate, so these methods need the dialog to have been
 * created.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.siemens.configapp.R;

public class WifiCheckDialog extends Dialog {
    private static final String TAG = "d";
    private ProgressBar progressBar;
    private ImageView okImage;
    private ImageView failImage;
    private Button retestButton;
    private Button closeButton;

    public WifiCheckDialog(Context context) {
        super(context);
    }

    private void showButtons() {
        // Fade length comes from the platform's config_longAnimTime resource.
        int animationDuration = getContext().getResources().getInteger(android.R.integer.config_longAnimTime);

        // Setting alpha to 0 before making the view visible makes the fade start from transparent
        // instead of flashing at full opacity.
        closeButton.setAlpha(0f);
        closeButton.setVisibility(View.VISIBLE);
        // setListener(null) clears an end listener left on this view's reused animator by an
        // earlier call.
        closeButton.animate()
            .alpha(1f)
            .setDuration(animationDuration)
            .setListener(null);

        retestButton.setAlpha(0f);
        retestButton.setVisibility(View.VISIBLE);
        retestButton.animate()
            .alpha(1f)
            .setDuration(animationDuration)
            .setListener(null);
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public Button getRetestButton() {
        return retestButton;
    }

    public void showSuccess() {
        int animationDuration = getContext().getResources().getInteger(android.R.integer.config_longAnimTime);

        okImage.setAlpha(0f);
        okImage.setVisibility(View.VISIBLE);
        okImage.animate()
            .alpha(1f)
            .setDuration(animationDuration)
            .setListener(null);

        // The fail image is hidden along with the progress bar when the fade ends, so a fail image
        // from an earlier run does not remain next to the ok image.
        progressBar.animate()
            .alpha(0f)
            .setDuration(animationDuration)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBar.setVisibility(View.GONE);
                    failImage.setVisibility(View.GONE);
                }
            });

        showButtons();
    }

    public void showFailure() {
        int animationDuration = getContext().getResources().getInteger(android.R.integer.config_longAnimTime);

        failImage.setAlpha(0f);
        failImage.setVisibility(View.VISIBLE);
        failImage.animate()
            .alpha(1f)
            .setDuration(animationDuration)
            .setListener(null);

        // Mirrors showSuccess: the ok image from an earlier run is hidden when the progress bar's
        // fade ends.
        progressBar.animate()
            .alpha(0f)
            .setDuration(animationDuration)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBar.setVisibility(View.GONE);
                    okImage.setVisibility(View.GONE);
                }
            });

        showButtons();
    }

    /**
     * Sets the state at once without animation, with only the progress bar visible.
     */
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        okImage.setVisibility(View.GONE);
        failImage.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        retestButton.setVisibility(View.GONE);
    }

    public void restartTest() {
        // Buttons are hidden at once, not faded, so they can't be pressed while the new run is
        // shown.
        closeButton.setVisibility(View.GONE);
        retestButton.setVisibility(View.GONE);

        int animationDuration = getContext().getResources().getInteger(android.R.integer.config_longAnimTime);

        progressBar.setAlpha(0f);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.animate()
            .alpha(1f)
            .setDuration(animationDuration)
            .setListener(null);

        // Only the result image that is still visible fades out; its end listener then hides it.
        if (failImage.getVisibility() == View.VISIBLE) {
            failImage.animate()
                .alpha(0f)
                .setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        failImage.setVisibility(View.GONE);
                        okImage.setVisibility(View.GONE);
                    }
                });
        }

        if (okImage.getVisibility() == View.VISIBLE) {
            okImage.animate()
                .alpha(0f)
                .setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        okImage.setVisibility(View.GONE);
                        okImage.setVisibility(View.GONE);
                    }
                });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_check_wifi);
        setCancelable(false);

        okImage = findViewById(R.id.imgOk);
        failImage = findViewById(R.id.imgFail);
        retestButton = findViewById(R.id.btnRetest);
        closeButton = findViewById(R.id.btnClose);
        progressBar = findViewById(R.id.progress);
    }
}
