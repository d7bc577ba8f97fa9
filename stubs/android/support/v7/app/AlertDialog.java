// Stand-in for the support library's AlertDialog.Builder, as this app calls it; hands the work to the framework's AlertDialog.Builder.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    private AlertDialog() {
    }

    public static class Builder {

        /**
         * The parts callers set directly: the dialog's context, the negative button's text and
         * its listener.
         */
        public static class AlertParams {
            public Context mContext;
            public CharSequence mNegativeButtonText;
            public DialogInterface.OnClickListener mNegativeButtonListener;
        }

        public final AlertParams P = new AlertParams();
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
            P.mContext = builder.getContext();
        }

        public Builder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /**
         * Creates the dialog, with a negative button when its text is set.
         */
        public Dialog create() {
            if (P.mNegativeButtonText != null) {
                builder.setNegativeButton(P.mNegativeButtonText, P.mNegativeButtonListener);
            }
            return builder.create();
        }
    }
}
