/*
 * A FragmentActivity with the same dialog helpers as SMBActivityBase: a tracked spinner progress
 * dialog plus message, input, Yes/No and OK dialogs. It differs in trimming the input text before
 * the callback and in declaring its own ConfirmCallback while reusing
 * SMBActivityBase.InputCallback. The progress field is its only state. showProgress dismisses any
 * earlier progress dialog, and dismissProgress closes and clears it. Only the input dialog can be
 * cancelled by back, which calls no callback.
 */
package smb.android.controls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.aurora.LEDBlue.R;

public class SMBFragmentActivity extends FragmentActivity {
    /**
     * Tracks the dialog from showProgress; null once dismissProgress has run.
     */
    private ProgressDialog progressDialog = null;

    public void showMessageDialog(String title, String msg) {
        // Non-cancelable; a null listener lets OK just dismiss.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    public void showInputDialog(String title, String msg, String value, SMBActivityBase.InputCallback callback) {
        // Final so the confirm listener can read it after the user edits.
        final EditText input = new EditText(this);
        input.setText(value);

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setView(input)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Whitespace at both ends is removed, so a blank entry reaches the
                        // callback as an empty string.
                        String value = input.getText().toString().trim();
                        callback.onInput(value);
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    // Closes without calling the callback, as does back, since this dialog stays
                    // cancelable.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    public void showConfirmDialog(String title, String msg, ConfirmCallback callback) {
        // Yes gives true and No gives false; back cannot close it.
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
        // OK is placed as the negative button but still reports true.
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
     * A separate type from SMBActivityBase.ConfirmCallback, so an object implementing one cannot
     * be passed where the other is expected.
     */
    public interface ConfirmCallback{
        public void onResult(boolean isOk);
    }

    /**
     * Dismisses any earlier dialog before replacing the reference.
     */
    public void showProgress(String msg) {
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Returns this activity, giving anonymous classes the outer instance.
     */
    public SMBFragmentActivity self() {
        return this;
    }

    /**
     * The null check makes repeat or early calls do nothing.
     */
    public synchronized void dismissProgress() {
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
