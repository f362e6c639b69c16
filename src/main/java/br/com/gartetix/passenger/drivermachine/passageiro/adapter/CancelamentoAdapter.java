/*
 * Supplies rows for a single-choice list of cancellation reasons, each row a title, a radio button
 * and a divider. getView fills the title from getMotivo and attaches a listener that restyles the
 * title when the radio changes state. It then checks the radio if its position equals
 * mSelectedItemPosition. The selection is set only from outside, through setSelectedItemPosition.
 */
package br.com.gartetix.passenger.drivermachine.passageiro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.json.MotivoCancelamentoObj.MotivoCancelamento;
import br.com.gartetix.passenger.drivermachine.util.StyleUtil;
import br.com.gartetix.passenger.drivermachine.util.Util;

public class CancelamentoAdapter extends BaseAdapter {

    private Context mContext;
    private MotivoCancelamento[] mCancelamentos;
    /**
     * -1 matches no position, so no reason is checked until a selection is set.
     */
    private int mSelectedItemPosition = -1;

    public CancelamentoAdapter(Context mContext, MotivoCancelamento[] mCancelamentos) {
        this.mContext = mContext;
        this.mCancelamentos = mCancelamentos;
    }

    public int getCount() {
        return mCancelamentos.length;
    }

    public MotivoCancelamento getItem(int position) {
        return mCancelamentos[position];
    }

    public long getItemId(int position) {
        // The index doubles as the row id.
        return position;
    }

    public void setSelectedItemPosition(int position) {
        this.mSelectedItemPosition = position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        MotivoCancelamento item = getItem(position);
        View view = convertView;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_item_single_choice, parent, false);

            holder.mTxtTitle = view.findViewById(R.id.title);
            holder.mRadio = view.findViewById(R.id.radioTipoCancelamento);
            holder.mDivider = view.findViewById(R.id.divider);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A null entry skips the title text but still gets its divider and radio state set.
        if (item != null) {
            holder.mTxtTitle.setText(item.getMotivo());
        }

        // Only the last row hides its divider; with 4 reasons, that is position 3.
        if (position == mCancelamentos.length - 1) {
            holder.mDivider.setVisibility(View.GONE);
        } else {
            holder.mDivider.setVisibility(View.VISIBLE);
        }
        // The listener is attached before the setChecked call below, so that call restyles the
        // title whenever it changes the radio's state. If the state is already the same, the title
        // keeps the styling it had.
        holder.mRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    holder.mTxtTitle.setTypeface(Util.getCustomFontMedium(mContext), Util.getCustomFontBold(mContext).getStyle());
                    holder.mTxtTitle.setTextColor(StyleUtil.getThemeColorPrimary(mContext));
                } else {
                    holder.mTxtTitle.setTypeface(Util.getCustomFontMedium(mContext));
                    holder.mTxtTitle.setTextColor(ContextCompat.getColor(mContext, R.color.font_color_three));
                }
            }
        });
        // Only the row whose position equals mSelectedItemPosition ends up checked. The title
        // styling follows from the listener above rather than being set directly here.
        holder.mRadio.setChecked(mSelectedItemPosition == position);
        return view;
    }

    private class ViewHolder {
        private TextView mTxtTitle;
        private RadioButton mRadio;
        private View mDivider;
    }
}
