/*
 * Supplies the rows of a single-choice list of categories, each row a radio button labelled with
 * the category name and a divider below it. getView reuses or inflates a row, checks it when its
 * position equals mSelectedItemPosition and styles it through changeRadioButtonAppearance. It then
 * attaches a listener so later check changes restyle the row the same way. The selection changes
 * only through setSelectedItemPosition and is read back with getSelectedItemPosition.
 */
package br.com.gartetix.passenger.drivermachine.passageiro.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.core.content.ContextCompat;

import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.json.CategoriaObj;
import br.com.gartetix.passenger.drivermachine.util.StyleUtil;
import br.com.gartetix.passenger.drivermachine.util.Util;

import java.util.List;

public class CategoriaAdapter extends BaseAdapter {

    private List<CategoriaObj> mItems;
    private Context mContext;
    /**
     * Defaults to 0, so the first category is checked until a position is set.
     */
    private int mSelectedItemPosition;


    public CategoriaAdapter(Context mContext, List<CategoriaObj> mItems) {
        this.mContext = mContext;
        this.mItems = mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public CategoriaObj getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0.
        return 0;
    }

    public void setSelectedItemPosition(int position) {
        this.mSelectedItemPosition = position;
    }

    public int getSelectedItemPosition() {
        return mSelectedItemPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Typeface tpMedium = Util.getCustomFontMedium(mContext);
        // Only the bold font's style flags are used; they are applied over the medium typeface on
        // the checked row.
        final int tpStyle = Util.getCustomFontBold(mContext).getStyle();

        // This is read before the row is set up, and each list entry must be non-null because
        // getNome is called on it.
        String item = getItem(position).getNome();
        final ViewHolder holder;
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.item_dialog_single_choice, parent, false);
            holder = new ViewHolder();
            holder.mRadio = row.findViewById(R.id.radioButton);
            holder.mDivider = row.findViewById(R.id.divider);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        holder.mRadio.setTypeface(tpMedium);
        holder.mRadio.setText(item);
        // The old listener from a recycled row may fire here; the explicit styling call on the
        // next line covers the case where the check state does not change.
        holder.mRadio.setChecked(mSelectedItemPosition == position);
        changeRadioButtonAppearance(holder.mRadio, tpMedium, tpStyle, holder.mRadio.isChecked());
        // The divider is hidden only on the last row; with 5 categories, that is position 4.
        holder.mDivider.setVisibility(position == mItems.size() - 1 ? View.GONE : View.VISIBLE);

        holder.mRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps font and colour in step when the user toggles the radio after binding.
                changeRadioButtonAppearance(holder.mRadio, tpMedium, tpStyle, isChecked);
            }
        });
        return row;
    }

    private void changeRadioButtonAppearance(RadioButton radioButton, Typeface tpMedium, int tpStyle, boolean isChecked) {
        if (isChecked) {
            radioButton.setTypeface(tpMedium, tpStyle);
            radioButton.setTextColor(StyleUtil.getThemeColorPrimary(mContext));
        } else {
            radioButton.setTypeface(tpMedium);
            radioButton.setTextColor(ContextCompat.getColor(mContext, R.color.font_color_three));
        }
    }

    private class ViewHolder {
        private RadioButton mRadio;
        private View mDivider;
    }
}
