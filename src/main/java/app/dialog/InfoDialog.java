/*
 * Builds and shows a generic message dialog with a title, message text, an optional icon, up to
 * two buttons and an optional close icon. InfoDialogBuilder gathers the strings, the icon type and
 * the callbacks. It refuses to build without a title and a message, and it substitutes no-op
 * listeners before calling the constructor. onCreate, which runs on first show, inflates the
 * layout and uses the icon type and the closable flag to choose which header area and close icon
 * are visible. It wires each button to dismiss the dialog and then call its listener, and a button
 * whose text is null or empty is hidden.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.siemens.configapp.R;

public class InfoDialog extends Dialog {

    private IconType iconType;
    private LinearLayout topLayout;
    private LinearLayout titleLayout;
    private LinearLayout spaceLayout;
    private TextView messageText;
    private TextView titleText;
    private Button positiveButton;
    private Button negativeButton;
    private ImageView closeImage;
    private ImageView closeImage2;
    private ImageView iconImage;

    /**
     * These values are held until onCreate copies them into the views.
     */
    private String title, message;
    private String positiveText;
    private String negativeText;
    private View.OnClickListener negativeListener;
    private View.OnClickListener positiveListener;
    private boolean linksClickable;
    private boolean closable;

    /**
     * A listener is called without a null check when its button is tapped, so any button that has
     * text needs a non-null listener; the builder supplies one.
     */
    public InfoDialog(Context context, IconType iconType, String positiveText, String negativeText, String title, String message, boolean closable, View.OnClickListener positiveListener, View.OnClickListener negativeListener, boolean linksClickable) {
        super(context);
        this.iconType = iconType;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.title = title;
        this.message = message;
        this.closable = closable;
        this.negativeListener = negativeListener;
        this.positiveListener = positiveListener;
        this.linksClickable = linksClickable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_dialog);
        setCancelable(false);
        getWindow().setBackgroundDrawable(getContext().getDrawable(android.R.color.transparent));

        titleLayout = findViewById(R.id.llTitle);
        topLayout = findViewById(R.id.llTop);
        spaceLayout = findViewById(R.id.llSpace);
        messageText = findViewById(R.id.tvText);
        titleText = findViewById(R.id.tvTitle);
        positiveButton = findViewById(R.id.btnPositive);
        negativeButton = findViewById(R.id.btnNegative);
        closeImage = findViewById(R.id.imgClose);
        closeImage2 = findViewById(R.id.imgClose2);
        iconImage = findViewById(R.id.imgIcon);

        // Any icon type except DEFAULT shows the top area and hides the spacer, and DEFAULT does
        // the reverse, so exactly one of the two is visible.
        if (iconType.hasIcon()) {
            iconImage.setImageDrawable(getContext().getDrawable(iconType.getIconResId()));
            topLayout.setVisibility(View.VISIBLE);
            spaceLayout.setVisibility(View.GONE);
        } else {
            topLayout.setVisibility(View.GONE);
            spaceLayout.setVisibility(View.VISIBLE);
        }

        // When the dialog is closable, exactly one close icon is shown: imgClose2 when there is an
        // icon, imgClose when there is none. A non-closable dialog hides both, and because it is
        // not cancelable, only its buttons can close it.
        if (closable) {
            if (!iconType.hasIcon()) {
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

        // Both close icons get the dismiss handler even when hidden, so changing visibility alone
        // is enough to enable either one.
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

        // An empty string hides the button just as null does. For example, a text resource that
        // resolves to "" gives no negative button, whereas ModalDialog would still show one.
        if (negativeText != null && !negativeText.isEmpty()) {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before the listener runs, so the listener sees a
                    // dialog that is already closing.
                    dismiss();
                    negativeListener.onClick(view);
                }
            });
        } else {
            negativeButton.setVisibility(View.GONE);
        }
        if (positiveText != null && !positiveText.isEmpty()) {
            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    positiveListener.onClick(view);
                }
            });
        } else {
            positiveButton.setVisibility(View.GONE);
        }
        // LinkMovementMethod makes link spans in the message react to taps; without it, links
        // still render but cannot be clicked.
        if (linksClickable) {
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Maps each icon choice to a drawable resource id, with -1 marking DEFAULT as having no icon.
     */
    public enum IconType
    {
        INFO(R.drawable.ic_information),
        WARNING(R.drawable.ic_warning),
        QUESTION(R.drawable.ic_question),
        DEFAULT(-1);

        public int getIconResId() {
            return iconResId;
        }

        private int iconResId;

        /**
         * -1 is the marker for no icon. getIconResId returns it unchanged, so check this first
         * before loading a drawable, as onCreate does.
         */
        public boolean hasIcon() {
            return iconResId != -1;
        }

        IconType(int iconResId) {
            this.iconResId = iconResId;
        }
    }

    public static class InfoDialogBuilder {

        private String message;
        private String title;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        /**
         * By default there is no icon, no button, no close icon and no clickable links until
         * setters change this.
         */
        private IconType iconType = IconType.DEFAULT;
        private String positiveText = null;
        private String negativeText = null;
        private boolean closable = false;
        private boolean linksClickable = false;

        private Context context;

        public InfoDialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * Returns null rather than throwing when the message or title was never set, so callers
         * must check the result before calling show(). Button text stays null unless it is set,
         * which later hides that button.
         */
        public InfoDialog build() {
            if (message == null || title == null) {
                return null;
            }
            // A button that got its text through setNegativeText or setPositiveText but has no
            // listener gets this no-op listener, so tapping it only dismisses the dialog.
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
            return new InfoDialog(context, iconType, positiveText, negativeText, title, message, closable, positiveListener, negativeListener, linksClickable);
        }

        public InfoDialogBuilder setClosable(boolean closable) {
            this.closable = closable;
            return this;
        }

        public InfoDialogBuilder setMessage(int textResId) {
            this.message = context.getString(textResId);
            return this;
        }

        public InfoDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Sets the text and the listener together; a null listener is allowed because build
         * replaces it.
         */
        public InfoDialogBuilder setNegativeButton(int textResId, View.OnClickListener listener) {
            this.negativeListener = listener;
            this.negativeText = context.getString(textResId);
            return this;
        }

        public InfoDialogBuilder setPositiveButton(int textResId, View.OnClickListener listener) {
            this.positiveListener = listener;
            this.positiveText = context.getString(textResId);
            return this;
        }

        public InfoDialogBuilder setNegativeText(int textResId) {
            this.negativeText = context.getString(textResId);
            return this;
        }

        public InfoDialogBuilder setPositiveText(int textResId) {
            this.positiveText = context.getString(textResId);
            return this;
        }

        public InfoDialogBuilder setTitle(int textResId) {
            this.title = context.getString(textResId);
            return this;
        }

        public InfoDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public InfoDialogBuilder setIconType(IconType iconType) {
            this.iconType = iconType;
            return this;
        }
    }
}
