/*
 * Holds one data binding row and the object last bound to it.
 */
package br.com.gartetix.passenger.drivermachine.passageiro.adapter;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.RecyclerView;

import br.com.gartetix.passenger.drivermachine.BR;

public class BaseDataBindingViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;
    private ViewModel model;

    public BaseDataBindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    public void bind(Object obj) {
        // The bound layout must declare a variable named item. executePendingBindings applies it
        // now rather than on the next frame.
        binding.setVariable(BR.item, obj);
        binding.executePendingBindings();

        // Binding a non-ViewModel object leaves the model from an earlier bind in place.
        if (obj instanceof ViewModel){
            model = (ViewModel) obj;
        }
    }

    public ViewModel getModel() {
        return model;
    }

    public void setModel(ViewModel model) {
        this.model = model;
    }
}
