/*
 * Base RecyclerView adapter that inflates each row as a data binding layout and hands that row the
 * object for its position. getItemViewType returns the layout id itself, so onCreateViewHolder
 * receives that id as viewType and inflates it directly. Subclasses supply the object and layout
 * for each position, and the item count.
 */
package br.com.gartetix.passenger.drivermachine.passageiro.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseDataBindingAdapter extends RecyclerView.Adapter<BaseDataBindingViewHolder> {

    @Override
    public BaseDataBindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), viewType, parent, false);
        return new BaseDataBindingViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(BaseDataBindingViewHolder holder, int position) {
        holder.bind(getObjForPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return getLayoutIdForPosition(position);
    }

    protected abstract Object getObjForPosition(int position);

    protected abstract int getLayoutIdForPosition(int position);
}
