/*
 * An AppCompatActivity base class with dialog helpers. It keeps one tracked, non-cancelable
 * spinner progress dialog and shows untracked alert dialogs for messages, text input, Yes/No
 * confirmation and a single OK button. The progress dialog is the only state: showProgress
 * dismisses any earlier one before creating the next, and dismissProgress closes and clears it.
 * Button labels come from string resources, except the literal OK. Callbacks run from button click
 * listeners. The input dialog stays cancelable, so its callback can be skipped. The confirm and OK
 * dialogs close only through buttons that call the callback.
 */
package smb.android.controls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.aurora.LEDBlue.R;

public class SMBActivityBase extends AppCompatActivity {
    /**
     * Set by showProgress and cleared by dismissProgress; null when no progress dialog is tracked.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Dismisses a dialog already shown before replacing it, so dismissProgress leaves none on
     * screen.
     */
    public void showProgress(String msg) {
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void showMessageDialog(String title, String msg) {
        // Back cannot close it, so only OK does; a null listener makes the button just dismiss.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    public void showInputDialog(String title, String msg, String value, InputCallback callback) {
        // Final so the confirm listener can read the edited text when clicked.
        final EditText input = new EditText(this);
        input.setText(value);

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setView(input)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // This local shadows the value parameter and holds the text exactly as
                        // typed, without the trimming SMBFragmentActivity applies.
                        String value = input.getText().toString();
                        // callback must not be null, since it is called without a check.
                        callback.onInput(value);
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog. The callback is also not called when back
                    // dismisses it, since this builder leaves it cancelable.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    public void showConfirmDialog(String title, String msg, ConfirmCallback callback) {
        // Yes reports true and No reports false. Back cannot dismiss this dialog, so it closes
        // only through one of those buttons.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.str_Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        callback.onResult(true);
                    }
                })
                .setNegativeButton(getString(R.string.str_No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        callback.onResult(false);
                    }
                }).show();
    }

    public void showOkDialog(String title, String msg, ConfirmCallback callback) {
        // OK sits in the negative slot yet reports true. The dialog is non-cancelable, so that
        // click is its only way out.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        callback.onResult(true);
                    }
                }).show();
    }

    /**
     * Returns this activity; inside an anonymous class it gives the outer instance without
     * SMBActivityBase.this.
     */
    public SMBActivityBase self() {
        return this;
    }

    /**
     * Calling it with nothing shown, or twice in a row, does nothing after the first dismissal.
     */
    public synchronized void dismissProgress() {
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Gets the typed text when confirm is pressed.
     */
    public interface InputCallback{
        public void onInput(String value);
    }

    /**
     * Gets true for Yes or OK, false for No.
     */
    public interface ConfirmCallback{
        public void onResult(boolean isOk);
    }
}
