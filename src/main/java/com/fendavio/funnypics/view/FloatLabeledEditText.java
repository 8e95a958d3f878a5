/*
 * Builds a vertical layout in code with two children: a label TextView above an EditText, both
 * given the hint read from the element's XML attributes. A text watcher on the EditText shows the
 * label while the field holds text and hides it again once the field is emptied. Callers read the
 * field through the getters.
 */
package com.fendavio.funnypics.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An EditText whose hint floats above it as a label once text is typed. It takes android:hint and
 * android:inputType from its own XML element and creates the EditText itself.
 */
public class FloatLabeledEditText extends LinearLayout {

    private final TextView hintTextView;
    private final EditText editText;

    public FloatLabeledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        // The values come back in the order the array lists them, so index 0 is the hint and index
        // 1 the input type. An input type of -1 means none was set, and only a set one is applied.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.hint, android.R.attr.inputType});
        CharSequence hint = a.getText(0);
        int inputType = a.getInt(1, -1);
        a.recycle();

        hintTextView = new TextView(context);
        hintTextView.setText(hint);
        // INVISIBLE, unlike GONE, keeps the label's height reserved, so the field does not shift
        // down when the label appears.
        hintTextView.setVisibility(View.INVISIBLE);
        addView(hintTextView);

        editText = new EditText(context);
        editText.setHint(hint);
        if (inputType != -1) {
            editText.setInputType(inputType);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                hintTextView.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public EditText getEditText() {
        return editText;
    }

    public Editable getText() {
        return editText.getText();
    }

    public String getTextString() {
        return editText.getText().toString();
    }
}
