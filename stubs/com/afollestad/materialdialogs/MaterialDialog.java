// Stand-in for the material-dialogs library: a small Builder over android.app.AlertDialog.
package com.afollestad.materialdialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

/**
 * A shown dialog. It wraps a real AlertDialog, so button and item taps go through the platform
 * dialog (and tests find it as the latest AlertDialog).
 */
public class MaterialDialog {

    private final AlertDialog dialog;

    private MaterialDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    /** Thrown by show() when the dialog's window cannot be added. */
    public static class DialogException extends RuntimeException {
        /**
         * Unlike material-dialogs, where DialogException extends WindowManager.BadTokenException,
         * in this stub it extends RuntimeException, so a catch of BadTokenException around show()
         * does not catch it here.
         */
        DialogException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class Builder {
        private final Context context;
        private CharSequence title, content, positiveText, negativeText;
        private int positiveColorRes, negativeColorRes;
        private SingleButtonCallback onPositive, onNegative;
        private CharSequence[] items;
        private ListCallback itemsCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int res) {
            title = context.getText(res);
            return this;
        }

        public Builder content(int res) {
            return content(context.getText(res));
        }

        public Builder content(CharSequence text) {
            content = text;
            return this;
        }

        public Builder positiveText(int res) {
            return positiveText(context.getText(res));
        }

        public Builder positiveText(CharSequence text) {
            positiveText = text;
            return this;
        }

        public Builder negativeText(int res) {
            return negativeText(context.getText(res));
        }

        public Builder negativeText(CharSequence text) {
            negativeText = text;
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            positiveColorRes = colorRes;
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            negativeColorRes = colorRes;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            itemsCallback = callback;
            return this;
        }

        /**
         * Builds and shows the dialog; a tap on a button or an item also closes it. Throws
         * DialogException when the window cannot be added (e.g. the activity is destroyed).
         */
        public MaterialDialog show() {
            AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(title).setMessage(content);
            MaterialDialog[] shown = new MaterialDialog[1];
            if (items != null) {
                b.setItems(items, (d, which) -> {
                    if (itemsCallback != null) {
                        ListView list = ((AlertDialog) d).getListView();
                        View item = list.getChildAt(which - list.getFirstVisiblePosition());
                        itemsCallback.onSelection(shown[0], item, which, items[which]);
                    }
                });
            }
            if (positiveText != null) {
                b.setPositiveButton(positiveText, (d, w) -> {
                    if (onPositive != null) onPositive.onClick(shown[0], DialogAction.POSITIVE);
                });
            }
            if (negativeText != null) {
                b.setNegativeButton(negativeText, (d, w) -> {
                    if (onNegative != null) onNegative.onClick(shown[0], DialogAction.NEGATIVE);
                });
            }
            AlertDialog alert = b.create();
            shown[0] = new MaterialDialog(alert);
            try {
                if (context instanceof Activity && ((Activity) context).isDestroyed()) {
                    throw new WindowManager.BadTokenException("The activity is destroyed");
                }
                alert.show();
            } catch (WindowManager.BadTokenException e) {
                throw new DialogException("The dialog window could not be added", e);
            }
            colorButton(alert, DialogInterface.BUTTON_POSITIVE, positiveColorRes);
            colorButton(alert, DialogInterface.BUTTON_NEGATIVE, negativeColorRes);
            return shown[0];
        }

        private void colorButton(AlertDialog alert, int which, int colorRes) {
            if (colorRes != 0 && alert.getButton(which) != null) {
                alert.getButton(which).setTextColor(ContextCompat.getColor(context, colorRes));
            }
        }
    }
}
