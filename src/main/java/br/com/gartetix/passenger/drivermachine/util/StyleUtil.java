/*
 * Reads the theme's colorPrimary and applies it as a button's background tint with white text.
 */
package br.com.gartetix.passenger.drivermachine.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.Button;

import br.com.gartetix.passenger.drivermachine.R;

public class StyleUtil {

    public static int getThemeColorPrimary(Context ctx) {
        TypedValue valor = new TypedValue();
        ctx.getTheme().resolveAttribute(R.attr.colorPrimary, valor, true);
        // With resolveRefs true, data holds the final color int even when the attribute points to
        // a color resource.
        return valor.data;
    }

    /**
     * Botão na cor primária do tema, com texto branco.
     */
    public static void drawThemeColoredButton(Context ctx, Button button) {
        button.setBackgroundTintList(ColorStateList.valueOf(getThemeColorPrimary(ctx)));
        button.setTextColor(Color.WHITE);
    }
}
