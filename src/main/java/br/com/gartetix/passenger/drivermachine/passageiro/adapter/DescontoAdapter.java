/*
 * Builds the rows of a single-choice list of payment estimates, each showing a discount label, an
 * optional estimated fare and an optional count of available drivers. getView first resets a row
 * to its unchecked look and writes the label. It then shows or hides the driver count and adjusts
 * the text block's layout to match. Finally it attaches a listener that restyles the label on
 * check changes, checks the row at selectedIndex, and stores each view it hands out in viewList by
 * position.
 */
package br.com.gartetix.passenger.drivermachine.passageiro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.json.CategoriaObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.gartetix.passenger.drivermachine.util.StyleUtil;
import br.com.gartetix.passenger.drivermachine.util.Util;

public class DescontoAdapter extends ArrayAdapter<CategoriaObj.EstimativaPagamentoObj> {

    private LayoutInflater mInflater;
    /**
     * This is the same array given to ArrayAdapter; here it is used for its length, to find the
     * last row.
     */
    private CategoriaObj.EstimativaPagamentoObj[] descontos;
    private int resource, selectedIndex;
    private Context ctx;
    /**
     * Holds one slot per item; each getView call overwrites its position's slot with the view it
     * returns.
     */
    private View[] viewList;
    private boolean exibirValor;
    private String siglaMoeda;

    /**
     * Label-only variant: the fare estimate is never shown because exibirValor is false.
     */
    public DescontoAdapter(Context cntxt, int res, CategoriaObj.EstimativaPagamentoObj[] items, int sel) {
        super(cntxt, res, items);
        mInflater = (LayoutInflater) cntxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resource = res;
        ctx = cntxt;
        selectedIndex = sel;
        descontos = items;
        exibirValor = false;
        siglaMoeda = null;
        viewList = new View[items.length];
    }

    public DescontoAdapter(Context cntxt, int res, CategoriaObj.EstimativaPagamentoObj[] items, int sel, boolean exibirValor, String siglaMoeda) {
        super(cntxt, res, items);
        mInflater = (LayoutInflater) cntxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resource = res;
        ctx = cntxt;
        selectedIndex = sel;
        descontos = items;
        this.exibirValor = exibirValor;
        this.siglaMoeda = siglaMoeda;
        viewList = new View[items.length];
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;
        DescontoViewHolder holder;
        // These locals are declared outside the branches so that both the new-row and recycled-row
        // paths fill the same variables.
        TextView txtQtdMotoristas=null, txtDesconto=null;
        RadioButton radio = null;
        View divider = null, layQtdMotoristas = null;
        if (convertView == null) {
            v = mInflater.inflate(resource, parent, false);
            radio = v.findViewById(R.id.radioDesconto);
            txtDesconto = v.findViewById(R.id.txtDesconto);
            txtQtdMotoristas = v.findViewById(R.id.txtQtdMotoristas);
            divider = v.findViewById(R.id.divider);
            layQtdMotoristas = v.findViewById(R.id.layQtdMotoristas);
            holder = new DescontoViewHolder(txtDesconto, txtQtdMotoristas, radio, divider, layQtdMotoristas);
            v.setTag(holder);
        } else {
            holder = (DescontoViewHolder) convertView.getTag();
            v = convertView;
            txtQtdMotoristas = holder.txtQtdMotoristas;
            txtDesconto = holder.txtDesconto;
            radio = holder.radio;
            divider = holder.divider;
            layQtdMotoristas = holder.layQtdMotoristas;
        }

        CategoriaObj.EstimativaPagamentoObj item = getItem(position);
        txtDesconto.setTypeface(Util.getCustomFontMedium(ctx));
        txtDesconto.setTextColor(ContextCompat.getColor(ctx, R.color.font_color_three));
        // Unchecking first makes the later setChecked(true) on the selected row always a real
        // change, so the listener always runs and applies the checked style. For other rows, the
        // two lines above have already set the unchecked look.
        radio.setChecked(false);

        String estimativa;

        // The fare is added only when this instance was built with exibirValor, the client setup
        // enables estimates and the item has a value.
        if (exibirValor && ClienteSetupObj.carregar(ctx).getExibir_estimativa_corrida() && item.getValorEstimativa() != null) {
            // Formats with the default locale. For example, siglaMoeda "R$" and 12.5 give " · R$
            // 12.50", with that locale's decimal separator. When Util.ehVazio reports siglaMoeda
            // as empty, the simboloDinheiro resource is used instead.
            estimativa = String.format(" \u00b7 %s %.2f",
                    Util.ehVazio(this.siglaMoeda) ? ctx.getString(R.string.simboloDinheiro) : siglaMoeda,
                    item.getValorEstimativa());
        } else {
            estimativa = "";
        }

        // A zero percentage shows the no-discount text; any other value is formatted through
        // getDescontoString. The estimate is appended in both cases.
        if (item.getPercDesconto().floatValue() == 0.0F) {
            txtDesconto.setText(ctx.getString(R.string.semDesconto) + estimativa);
        } else {
            txtDesconto.setText(ctx.getString(R.string.porcentoDeDesconto, item.getDescontoString(getContext())) + estimativa);
        }

        if (item.getQtd_motoristas() == null) {
            layQtdMotoristas.setVisibility(View.GONE);

            // no driver count shown: centre the text block and set its margins
            RelativeLayout blocoTexto = (RelativeLayout) txtDesconto.getParent();

            // The cast above requires the discount text's parent to be a RelativeLayout. The new
            // params replace the old ones whole, keeping only wrap-content size, vertical centring
            // and the 40dp left and 6dp top margins.
            if (blocoTexto != null) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.leftMargin = (int) ctx.getResources().getDimension(R.dimen.dimen_40dp);
                layoutParams.topMargin = (int) ctx.getResources().getDimension(R.dimen.dimen_6dp);
                blocoTexto.setLayoutParams(layoutParams);
            }
        } else {
            layQtdMotoristas.setVisibility(View.VISIBLE);
            // a recycled row may carry the top margin set above for a row without a driver count
            ((RelativeLayout.LayoutParams) ((View) txtDesconto.getParent()).getLayoutParams()).topMargin = 0;
            // Picks the driver-count text by service type: motorcycle taxi first, then executive
            // car, otherwise the general string. Each is formatted with the count.
            txtQtdMotoristas.setText(ctx.getString(Util.isMotoTaxi(ctx)
                    ? R.string.moto_taxistasDisponiveis
                    : Util.isTaxiExecutivo(ctx)
                    ? R.string.carro_taxistasDisponiveis
                    : R.string.taxistasDisponiveis, item.getQtd_motoristas()));
        }

        // Only the last row hides its divider; with 3 estimates, that is position 2.
        if (position == descontos.length - 1) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

        // txtDesconto is assigned in more than one place, so it is not effectively final; this
        // final copy lets the anonymous listener capture it.
        final TextView txtDesconto_ = txtDesconto;

        radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txtDesconto_.setTypeface(Util.getCustomFontMedium(ctx), Util.getCustomFontBold(ctx).getStyle());
                    txtDesconto_.setTextColor(StyleUtil.getThemeColorPrimary(ctx));
                } else {
                    txtDesconto_.setTypeface(Util.getCustomFontMedium(ctx));
                    txtDesconto_.setTextColor(ContextCompat.getColor(ctx, R.color.font_color_three));
                }
            }
        });
        // This runs after the listener is attached, so the selected row receives its checked
        // style.
        radio.setChecked(selectedIndex == position);
        // The position must be below items.length, which holds as long as the adapter's count
        // matches the array given to the constructor.
        viewList[position] = v;
        return v;
    }

    private class DescontoViewHolder {
        public final TextView txtDesconto, txtQtdMotoristas;
        public final RadioButton radio;
        private View divider;
        private View layQtdMotoristas;

        public DescontoViewHolder(TextView desconto, TextView qtdMotoristas, RadioButton radio, View divider, View layQtdMotoristas) {
            this.txtDesconto = desconto;
            this.txtQtdMotoristas = qtdMotoristas;
            this.radio = radio;
            this.divider = divider;
            this.layQtdMotoristas = layQtdMotoristas;
        }
    }

    /**
     * Only stores the index; rows show it the next time getView binds them.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
