/*
 * A TextWatcher that switches an EditText's typeface after each edit: one font while it holds
 * text, another while it is empty and showing its hint.
 */
package br.com.util;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Troca a fonte do campo: uma com texto digitado, outra com o campo vazio (dica).
 */
public class CustomTextWatcher implements TextWatcher {

    private final EditText editText;
    private final Typeface fonteComTexto;
    private final Typeface fonteVazio;

    public CustomTextWatcher(EditText editText, Typeface fonteComTexto, Typeface fonteVazio) {
        this.editText = editText;
        this.fonteComTexto = fonteComTexto;
        this.fonteVazio = fonteVazio;
    }

    /**
     * Required by TextWatcher and not needed here.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Checked after every edit, e.g. deleting the last character switches to fonteVazio and
        // typing one switches back.
        editText.setTypeface(s.length() == 0 ? fonteVazio : fonteComTexto);
    }
}
