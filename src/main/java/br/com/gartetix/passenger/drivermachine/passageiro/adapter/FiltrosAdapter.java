/*
 * Lists request filters as check boxes for an AdapterView. The constructor loads the stored values
 * for exactly this set of filters into mChecks, and getView writes each box change back into that
 * array by position. getCheckArray exposes the array so the caller can read or store the final
 * choices.
 */
package br.com.gartetix.passenger.drivermachine.passageiro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.json.EstimativasCategoriasObj.FiltroSolicitacao;
import br.com.gartetix.passenger.drivermachine.obj.shared.FiltrosSolicitacaoSetupObj;
import br.com.gartetix.passenger.drivermachine.util.Util;

/**
 * Um filtro por linha, com caixa de seleção iniciada no valor guardado.
 */
public class FiltrosAdapter extends BaseAdapter {

    private final Context mContext;
    private final FiltroSolicitacao[] mFiltros;
    private final Boolean[] mChecks;

    public FiltrosAdapter(Context mContext, FiltroSolicitacao[] mFiltros) {
        this.mContext = mContext;
        this.mFiltros = mFiltros;
        mChecks = new Boolean[mFiltros.length];
        // Loading with this list drops stored filters that are not in it and adds missing ones as
        // off.
        FiltrosSolicitacaoSetupObj setup = FiltrosSolicitacaoSetupObj.carregar(mContext, mFiltros);
        for (int i = 0; i < mFiltros.length; i++) {
            // Boolean.TRUE.equals turns a missing or null value into false, so each slot holds a
            // non-null value before setChecked unboxes it.
            mChecks[i] = Boolean.TRUE.equals(setup.getFiltrosAtivos().get(mFiltros[i].getStringIdentifier()));
        }
    }

    @Override
    public int getCount() {
        return mFiltros.length;
    }

    @Override
    public FiltroSolicitacao getItem(int position) {
        return mFiltros[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Valor de cada caixa, pela posição.
     */
    public Boolean[] getCheckArray() {
        return mChecks;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.item_filtro, parent, false);
        CheckBox chk = row.findViewById(R.id.chkFiltro);
        // Cleared first because a recycled row keeps the listener of its previous position, and
        // setChecked would otherwise write this row's value into that other slot.
        chk.setOnCheckedChangeListener(null);
        chk.setText(getItem(position).getNome());
        chk.setTypeface(Util.getCustomFontMedium(mContext));
        chk.setChecked(mChecks[position]);
        chk.setOnCheckedChangeListener((buttonView, isChecked) -> mChecks[position] = isChecked);
        return row;
    }
}
