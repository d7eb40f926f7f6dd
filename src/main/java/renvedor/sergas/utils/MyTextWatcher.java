/*
 * Moves focus to the next field as soon as the watched field's text reaches the given length,
 * which lets the user type across a chain of fixed-length fields without tapping each one.
 */
package renvedor.sergas.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MyTextWatcher implements TextWatcher {

    private EditText next;
    private int length;

    public MyTextWatcher(EditText next,int length) {
        this.next = next;
        this.length = length;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The check is for the exact length, so text that jumps past it in one change, such as a
        // longer paste, leaves focus where it is.
        if (s.length() == length) {
            next.requestFocus();
        }
    }


    @Override
    public void afterTextChanged(Editable s) {

    }

}
