// Stand-in for com.wrapp.floatlabelededittext (the early API with its own EditText, getTextString and
// setError); Maven Central serves only 0.0.6, which has neither. An EditText whose hint floats up as a
// label once text is entered.
package com.wrapp.floatlabelededittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.utk.android.R;

public class FloatLabeledEditText extends LinearLayout {
    private final TextView label;
    private final EditText editText;

    public FloatLabeledEditText(Context context) {
        this(context, null);
    }

    public FloatLabeledEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatLabeledEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setVisibility(INVISIBLE);
        editText = new EditText(context);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatLabeledEditText, defStyleAttr, 0);
        CharSequence hint = a.getText(R.styleable.FloatLabeledEditText_android_hint);
        int inputType = a.getInt(R.styleable.FloatLabeledEditText_android_inputType, -1);
        int labelColor = a.getColor(R.styleable.FloatLabeledEditText_floatLabelColor, editText.getCurrentHintTextColor());
        a.recycle();
        label.setTextColor(labelColor);
        if (inputType != -1) {
            editText.setInputType(inputType);
        }
        if (hint != null) {
            setHint(hint.toString());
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
                showLabel(s.length() > 0);
            }
        });
    }

    private void showLabel(boolean show) {
        if (show == (label.getVisibility() == VISIBLE)) {
            return;
        }
        if (show) {
            label.setVisibility(VISIBLE);
            label.setAlpha(0f);
            label.setTranslationY(label.getHeight() / 2f);
            label.animate().alpha(1f).translationY(0f).setDuration(200).setListener(null).start();
        } else {
            label.animate().alpha(0f).translationY(label.getHeight() / 2f).setDuration(200)
                    .withEndAction(() -> label.setVisibility(INVISIBLE)).start();
        }
    }

    public EditText getEditText() {
        return editText;
    }

    /** The hint shows in the empty field and, once there is text, as the label above it. */
    public void setHint(String hint) {
        editText.setHint(hint);
        label.setText(hint);
    }

    public String getTextString() {
        return editText.getText().toString();
    }

    /** Shows the message on the field (null clears it) and moves the focus there. */
    public void setError(String error) {
        editText.setError(error);
        if (error != null) {
            editText.requestFocus();
        }
    }
}
