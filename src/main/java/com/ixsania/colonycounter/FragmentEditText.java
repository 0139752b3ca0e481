/*
 * Holds one EditText and reads or writes its text as a plain string; setText and getText work only
 * after onCreateView has run, since the field is null before that.
 */
package com.ixsania.colonycounter;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * A full-screen text field for ActivityEditText. The field is found as soon as the view is
 * inflated, because the activity sets the text from its own onCreate.
 */
public class FragmentEditText extends Fragment {

    private EditText editText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_text, container, false);
        editText = (EditText) view.findViewById(R.id.edit_text);
        return view;
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public String getText() {
        // toString copies the Editable, so later edits do not change the returned string.
        return editText.getText().toString();
    }
}
