/*
 * Lets the user set or clear the passcode kept under the "passcode" key, through the prefs and
 * prefsEditor inherited from SettingsScreen. onCreate builds one page with two rows through
 * buildPage and addRow. The first row opens setPasscode's two-field dialog, and the second removes
 * the key. Each path commits its change and then calls showPasscodeState, which rereads the
 * preference so the first row's summary matches what was stored. An absent or empty value counts
 * as no passcode.
 */
package com.apps.ips.rubricscorer2;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Sets, changes or removes the passcode kept in UserDB "passcode". While one is set, MainActivity
 * asks for it before it shows anything.
 */
public class SettingsSecurity extends SettingsScreen {

    /**
     * Summary text of the set-passcode row, kept so showPasscodeState can rewrite it after each
     * change.
     */
    TextView passcodeSummary;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout cardLayout = buildPage(getString(R.string.security), getString(R.string.passcode_info));
        // The summary starts empty and is filled in by the showPasscodeState call at the end of
        // onCreate.
        passcodeSummary = addRow(cardLayout, getString(R.string.passcode_set_title), "", v -> setPasscode());
        addRow(cardLayout, getString(R.string.passcode_remove), getString(R.string.passcode_remove_summary), v -> {
            prefsEditor.remove("passcode");
            // The removal is committed before showPasscodeState rereads the preference, so the
            // summary switches to off.
            prefsEditor.commit();
            showPasscodeState();
            Toast.makeText(this, getString(R.string.passcode_removed), Toast.LENGTH_SHORT).show();
        });
        showPasscodeState();
    }

    void showPasscodeState() {
        // A missing key defaults to empty, so having no key and having an empty value both read as
        // off.
        boolean set = !prefs.getString("passcode", "").equals("");
        passcodeSummary.setText(getString(set ? R.string.passcode_on : R.string.passcode_off));
    }

    /** Asks for the new passcode twice; it is kept only when both entries match. */
    void setPasscode() {
        final EditText first = passcodeInput(getString(R.string.passcode_new));
        final EditText second = passcodeInput(getString(R.string.passcode_repeat));
        LinearLayout inputs = new LinearLayout(this);
        inputs.setOrientation(LinearLayout.VERTICAL);
        inputs.setPadding(spacingUnit * 4, spacingUnit * 2, spacingUnit * 4, 0);
        inputs.addView(first);
        inputs.addView(second);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.passcode_set_title))
                .setView(inputs)
                .setPositiveButton(getString(R.string.save), (dialog, which) -> {
                    String passcode = first.getText().toString();
                    // An empty first entry or any mismatch is refused. The early return leaves the
                    // stored passcode as it was, and the dialog still closes, as an AlertDialog
                    // button does by default.
                    if (passcode.equals("") || !passcode.equals(second.getText().toString())) {
                        Toast.makeText(this, getString(R.string.passcode_mismatch), Toast.LENGTH_LONG).show();
                        return;
                    }
                    prefsEditor.putString("passcode", passcode);
                    prefsEditor.commit();
                    showPasscodeState();
                    Toast.makeText(this, getString(R.string.passcode_saved), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    EditText passcodeInput(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        // A number keyboard with masked entry: the field takes digits and hides them as they are
        // typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        return input;
    }
}
