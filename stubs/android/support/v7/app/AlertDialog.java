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
         * The parts callers set directly: a the dialog's context, l the negative button's text,
         * n its listener.
         */
        public static class Params {
            public Context a;
            public CharSequence l;
            public DialogInterface.OnClickListener n;
        }

        public final Params a = new Params();
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
            a.a = builder.getContext();
        }

        /**
         * Title.
         */
        public Builder a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /**
         * Message.
         */
        public Builder b(String message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * Content view.
         */
        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        /**
         * Positive button, labelled OK.
         */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /**
         * Creates the dialog, with a negative button when a.l is set.
         */
        public Dialog a() {
            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }
            return builder.create();
        }
    }
}
