package com.renlaria.android.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * The phone field: the typed digits are shown in the mask "+7 (###) ###-##-##" as they are typed
 * or set, and getText(true) gives the digits alone.
 */
public class MaskedEditText extends AppCompatEditText {

    private static final String MASK = "+7 (###) ###-##-##";
    private static final String PREFIX = "+7";

    private boolean formatting = false;
    private int erasedAt = -1;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Where one of the mask's own characters is erased, if one is.
                erasedAt = count == 1 && after == 0 && !Character.isDigit(s.charAt(start)) ? start : -1;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                String digits = getText(true);
                // Erasing one of the mask's own characters erases the digit before it.
                if (erasedAt > 0) {
                    int before = unmask(s.subSequence(0, erasedAt).toString()).length();
                    if (before > 0) {
                        digits = digits.substring(0, before - 1) + digits.substring(before);
                    }
                }
                formatting = true;
                setText(format(digits));
                setSelection(getText().length());
                formatting = false;
            }
        });
    }

    /**
     * The typed digits without the mask: at most ten, never the 7 of "+7".
     */
    public String getText(boolean unmasked) {
        return unmask(getText().toString());
    }

    private static String unmask(String text) {
        if (text.startsWith(PREFIX)) {
            text = text.substring(PREFIX.length());
        }
        String digits = text.replaceAll("\\D+", "");
        return digits.length() > 10 ? digits.substring(0, 10) : digits;
    }

    private static String format(String digits) {
        if (digits.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < MASK.length() && next < digits.length(); i++) {
            char c = MASK.charAt(i);
            out.append(c == '#' ? digits.charAt(next++) : c);
        }
        return out.toString();
    }
}
