/*
 * A LinearLayoutManager whose scrolling can be switched off on each axis through two flags, both
 * enabled at first.
 */
package br.com.gartetix.passenger.drivermachine.passageiro.ui;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager cuja rolagem em cada eixo pode ser travada.
 */
public class ScrollTravavelLayoutManager extends LinearLayoutManager {

    private boolean scrollAtivoX = true;
    private boolean scrollAtivoY = true;

    public ScrollTravavelLayoutManager(Context context) {
        super(context);
    }

    public void setScrollAtivoX(boolean scrollAtivoX) {
        this.scrollAtivoX = scrollAtivoX;
    }

    public void setScrollAtivoY(boolean scrollAtivoY) {
        this.scrollAtivoY = scrollAtivoY;
    }

    @Override
    public boolean canScrollHorizontally() {
        // Both the flag and the orientation must allow scrolling, so enabling X on a vertical
        // manager still gives no horizontal scroll.
        return scrollAtivoX && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return scrollAtivoY && super.canScrollVertically();
    }
}
