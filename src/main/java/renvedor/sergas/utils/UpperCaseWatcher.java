/*
 * Forces an EditText's text to upper case. After any change that leaves lower-case characters, it
 * rewrites the whole text in upper case and puts the cursor at the end.
 */
package renvedor.sergas.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class UpperCaseWatcher implements TextWatcher {

    EditText editText;

    public UpperCaseWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // setText fires this watcher again; that pass finds the text already upper case and stops.
        if (!s.toString().equals(s.toString().toUpperCase())) {
            editText.setText(this.editText.getText().toString().toUpperCase());
            // The cursor always ends up at the end of the text, even when the user was typing in
            // the middle.
            editText.setSelection(this.editText.getText().toString().length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
