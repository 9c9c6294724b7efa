/*
 * Shows a confirmation-style dialog that always has a positive button and may also have a negative
 * button, a close icon and an icon. ModalStyle combines two choices: which icon to show, and
 * whether the positive action appears on a separate critical button. ModalDialogBuilder requires a
 * title, a message and positive text, fills in missing listeners with no-ops, and picks one of the
 * two constructors depending on whether negative text was set. onCreate, which runs on first show,
 * wires every visible button to dismiss the dialog first and then call its listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.siemens.configapp.R;

public class ModalDialog extends Dialog {

    private ModalStyle style;
    private LinearLayout topLayout;
    private LinearLayout titleLayout;
    private LinearLayout spaceLayout;
    private TextView messageText;
    private TextView titleText;
    private Button positiveButton;
    private Button criticalButton;
    private Button negativeButton;
    private ImageView closeImage;
    private ImageView closeImage2;
    private ImageView iconImage;

    private String title, message;
    private String positiveText;
    private String negativeText;
    /**
     * Both listeners are called without null checks. positiveListener must be non-null, because
     * one of the two positive buttons is always wired to it.
     */
    private View.OnClickListener negativeListener;
    private View.OnClickListener positiveListener;
    private boolean closable;

    public ModalDialog(Context context, ModalStyle style, String positiveText, String negativeText, String title, String message, boolean closable, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        super(context);
        this.style = style;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.title = title;
        this.message = message;
        this.closable = closable;
        this.negativeListener = negativeListener;
        this.positiveListener = positiveListener;
    }

    /**
     * In this single-button form, negativeText is null and negativeListener stays null. That works
     * only because null text makes onCreate hide the negative button and never attach a handler
     * that would call the listener.
     */
    public ModalDialog(Context context, ModalStyle style, String positiveText, String title, String message, boolean closable, View.OnClickListener positiveListener) {
        super(context);
        this.style = style;
        this.positiveText = positiveText;
        this.negativeText = null;
        this.title = title;
        this.message = message;
        this.closable = closable;
        this.positiveListener = positiveListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.modal_dialog);
        setCancelable(false);
        getWindow().setBackgroundDrawable(getContext().getDrawable(android.R.color.transparent));

        titleLayout = findViewById(R.id.llTitle);
        topLayout = findViewById(R.id.llTop);
        spaceLayout = findViewById(R.id.llSpace);
        messageText = findViewById(R.id.tvText);
        titleText = findViewById(R.id.tvTitle);
        positiveButton = findViewById(R.id.btnPositive);
        criticalButton = findViewById(R.id.btnPositiveCritical);
        negativeButton = findViewById(R.id.btnNegative);
        closeImage = findViewById(R.id.imgClose);
        closeImage2 = findViewById(R.id.imgClose2);
        iconImage = findViewById(R.id.imgIcon);

        // Styles with an icon show the top area and hide the spacer; DEFAULT and CRITICAL, both
        // -1, show the spacer instead.
        if (style.hasIcon()) {
            iconImage.setImageDrawable(getContext().getDrawable(style.getIconResId()));
            topLayout.setVisibility(View.VISIBLE);
            spaceLayout.setVisibility(View.GONE);
        } else {
            topLayout.setVisibility(View.GONE);
            spaceLayout.setVisibility(View.VISIBLE);
        }

        // When the dialog is closable, the close icon matches the header: imgClose2 with an icon,
        // imgClose without one. Otherwise both are hidden, and because the dialog is not
        // cancelable, only its buttons close it.
        if (closable) {
            if (!style.hasIcon()) {
                closeImage2.setVisibility(View.GONE);
                closeImage.setVisibility(View.VISIBLE);
            } else {
                closeImage2.setVisibility(View.VISIBLE);
                closeImage.setVisibility(View.GONE);
            }
        } else {
            closeImage.setVisibility(View.GONE);
            closeImage2.setVisibility(View.GONE);
        }

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        closeImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        titleText.setText(title);
        messageText.setText(message);

        // Any non-null negative text shows the button, an empty string included.
        if (negativeText != null) {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    negativeListener.onClick(view);
                }
            });
        } else {
            negativeButton.setVisibility(View.GONE);
        }
        // Exactly one of the two positive buttons is visible and wired. For example,
        // CRITICAL_WARNING shows the warning icon and puts the positive text and listener on
        // btnPositiveCritical, while DEFAULT_WARNING shows the same icon with the regular
        // btnPositive.
        if (style.isCritical()) {
            criticalButton.setText(positiveText);
            criticalButton.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.GONE);
            criticalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    positiveListener.onClick(view);
                }
            });
        } else {
            positiveButton.setText(positiveText);
            criticalButton.setVisibility(View.GONE);
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    positiveListener.onClick(view);
                }
            });
        }
    }

    /**
     * Each style carries an icon resource id, where -1 means no icon. Whether a style is critical
     * is decided separately by isCritical, so the icon and the critical rendering vary
     * independently.
     */
    public enum ModalStyle
    {
        DEFAULT_INFO(R.drawable.ic_information),
        DEFAULT_WARNING(R.drawable.ic_warning),
        DEFAULT_QUESTION(R.drawable.ic_question),
        DEFAULT(-1),
        CRITICAL_INFO(R.drawable.ic_information),
        CRITICAL_WARNING(R.drawable.ic_warning),
        CRITICAL_QUESTION(R.drawable.ic_question),
        CRITICAL(-1);

        public int getIconResId() {
            return iconResId;
        }

        private int iconResId;

        public boolean hasIcon() {
            return iconResId != -1;
        }

        public boolean isCritical() {
            // Compares by identity against all four CRITICAL constants; a new critical style must
            // be added here, or it renders as non-critical.
            return this == CRITICAL || this == CRITICAL_INFO || this == CRITICAL_QUESTION || this == CRITICAL_WARNING;
        }

        ModalStyle(int iconResId) {
            this.iconResId = iconResId;
        }
    }

    public static class ModalDialogBuilder {

        private String message;
        private String title;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        /**
         * Defaults to no icon and the regular positive button.
         */
        private ModalStyle style = ModalStyle.DEFAULT;
        private String positiveText = null;
        private String negativeText = null;
        private boolean closable = false;

        private Context context;

        public ModalDialogBuilder(Context context) {
            this.context = context;
        }

        public ModalDialog build() {
            // positiveText is required because onCreate always shows a positive button. If any of
            // the three values is missing, build returns null instead of a dialog, so callers must
            // check the result.
            if (message == null || title == null || positiveText == null) {
                return null;
            }
            // With these no-op fallbacks, tapping a button that has no listener of its own only
            // dismisses the dialog.
            if (negativeListener == null) {
                negativeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                };
            }
            if (positiveListener == null) {
                positiveListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                };
            }
            // The constructor is chosen by negativeText alone, so setNegativeText without a
            // listener still gives a negative button, backed by the no-op listener above.
            if (negativeText == null) {
                return new ModalDialog(context, style, positiveText, title, message, closable, positiveListener);
            } else {
                return new ModalDialog(context, style, positiveText, negativeText, title, message, closable, positiveListener, negativeListener);
            }
        }

        public ModalDialogBuilder setClosable(boolean closable) {
            this.closable = closable;
            return this;
        }

        public ModalDialogBuilder setMessage(int textResId) {
            this.message = context.getString(textResId);
            return this;
        }

        public ModalDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ModalDialogBuilder setNegativeButton(int textResId, View.OnClickListener listener) {
            this.negativeListener = listener;
            this.negativeText = context.getString(textResId);
            return this;
        }

        /**
         * Sets the text and the listener together; a null listener is replaced by a no-op in
         * build.
         */
        public ModalDialogBuilder setPositiveButton(int textResId, View.OnClickListener listener) {
            this.positiveListener = listener;
            this.positiveText = context.getString(textResId);
            return this;
        }

        public ModalDialogBuilder setNegativeText(int textResId) {
            this.negativeText = context.getString(textResId);
            return this;
        }

        /**
         * Takes the string as given, so passing null removes a negative button that was set
         * earlier.
         */
        public ModalDialogBuilder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public ModalDialogBuilder setPositiveText(int textResId) {
            this.positiveText = context.getString(textResId);
            return this;
        }

        public ModalDialogBuilder setTitle(int textResId) {
            this.title = context.getString(textResId);
            return this;
        }

        public ModalDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Sets both the icon and the critical rendering at once, because ModalStyle encodes both.
         */
        public ModalDialogBuilder setType(ModalStyle style) {
            this.style = style;
            return this;
        }
    }
}
