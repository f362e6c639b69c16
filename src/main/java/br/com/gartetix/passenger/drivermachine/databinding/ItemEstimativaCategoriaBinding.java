/*
 * Binding for a category estimate row that holds the name and value views and an item of type
 * EstimativaCategoriaView. setVariable stores the item, and executeBindings copies its name,
 * value, selected flag and click listener onto the views.
 */
package br.com.gartetix.passenger.drivermachine.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import br.com.gartetix.passenger.drivermachine.BR;
import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.passageiro.adapter.EstimativaCategoriaAdapter.EstimativaCategoriaView;

/**
 * Binding do layout item_estimativa_categoria, como o data binding o gera (variável item).
 */
public class ItemEstimativaCategoriaBinding extends ViewDataBinding {

    public final TextView txtNomeCategoria;
    public final TextView txtValorCategoria;
    private EstimativaCategoriaView mItem;

    public ItemEstimativaCategoriaBinding(View root) {
        super(root);
        txtNomeCategoria = root.findViewById(R.id.txtNomeCategoria);
        txtValorCategoria = root.findViewById(R.id.txtValorCategoria);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returning false tells the data binding caller the variable isn't handled; only BR.item
        // is accepted.
        if (variableId != BR.item) return false;
        mItem = (EstimativaCategoriaView) variable;
        return true;
    }

    @Override
    protected void executeBindings() {
        // With no item set the views keep whatever they showed before.
        if (mItem == null) return;
        txtNomeCategoria.setText(mItem.getNome());
        txtValorCategoria.setText(mItem.getValor());
        // Selection and click handling are set on the whole row, so tapping anywhere in it
        // triggers the item's listener.
        getRoot().setSelected(mItem.isSelecionada());
        getRoot().setOnClickListener(mItem.getOnClickListener());
    }
}
