/*
 * Supplies data-bound rows of categories with price estimates to a list and reports the combined
 * height of the first rows. The constructor gives each row the currency symbol and marks whether
 * its category id equals the selected one. onBindViewHolder measures each of the first
 * alturas.length rows after layout and, once all are known, passes their sum to alturaCallback.
 * EstimativaCategoriaView is the object bound to each row.
 */
package br.com.gartetix.passenger.drivermachine.passageiro.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.json.CategoriaObj;
import br.com.gartetix.passenger.drivermachine.passageiro.EstimativasCategoriasActivity;

/**
 * Linhas das categorias com o preço estimado para o tipo de pagamento e a selecionada em destaque.
 * Informa ao callback a altura das primeiras MAX_CATEGORIAS_VISIVEIS linhas.
 */
public class EstimativaCategoriaAdapter extends BaseDataBindingAdapter {

    private final List<EstimativaCategoriaView> itens;
    private final IntConsumer alturaCallback;
    /**
     * One slot per measured row, where zero means not measured yet. Its size is the smaller of the
     * item count and MAX_CATEGORIAS_VISIVEIS, so with 2 items and a larger limit it has 2 slots.
     */
    private final int[] alturas;

    public EstimativaCategoriaAdapter(Context ctx, List<EstimativaCategoriaView> itens, String siglaMoeda,
                                      String idCategoriaSelecionada, IntConsumer alturaCallback) {
        this.itens = itens;
        this.alturaCallback = alturaCallback;
        alturas = new int[Math.min(itens.size(), EstimativasCategoriasActivity.MAX_CATEGORIAS_VISIVEIS)];
        for (EstimativaCategoriaView v : itens) {
            v.siglaMoeda = siglaMoeda;
            // A null selected id matches no category, so no row is highlighted.
            v.selecionada = v.categoria.getId().equals(idCategoriaSelecionada);
        }
    }

    @Override
    public void onBindViewHolder(BaseDataBindingViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Rows past the first alturas.length are bound normally but never measured.
        if (position >= alturas.length) return;
        // Posted so the height is read after the view has been laid out, since a view not yet laid
        // out reports a height of 0.
        holder.itemView.post(() -> {
            alturas[position] = holder.itemView.getHeight();
            int soma = 0;
            for (int a : alturas) {
                // Any slot still at 0 means the total is incomplete, so nothing is reported yet.
                // Once all slots are filled, every later bind of those rows reports the sum again.
                if (a == 0) return;
                soma += a;
            }
            alturaCallback.accept(soma);
        });
    }

    @Override
    public int getItemCount() {
        return itens.size();
    }

    @Override
    protected Object getObjForPosition(int position) {
        return itens.get(position);
    }

    @Override
    protected int getLayoutIdForPosition(int position) {
        return R.layout.item_estimativa_categoria;
    }

    /**
     * Dados de uma linha (variável "item" do layout item_estimativa_categoria).
     */
    public static class EstimativaCategoriaView {
        private final CategoriaObj categoria;
        private final String tipoPagamento;
        private final View.OnClickListener onClickListener;
        private String siglaMoeda;
        private boolean selecionada;

        public EstimativaCategoriaView(CategoriaObj categoria, String tipoPagamento, View.OnClickListener onClickListener) {
            this.categoria = categoria;
            this.tipoPagamento = tipoPagamento;
            this.onClickListener = onClickListener;
        }

        public String getNome() {
            return categoria.getNome();
        }

        /**
         * Preço sem desconto para o tipo de pagamento, ou vazio sem estimativa.
         */
        public String getValor() {
            Float valor = categoria.getValorEstimativaPagamento(tipoPagamento, 0f);
            // Returns empty text when there is no estimate. Otherwise symbol R$ and value 12.5
            // give "R$ 12.50", or "R$ 12,50" where the default locale uses a decimal comma.
            return valor == null ? "" : String.format(Locale.getDefault(), "%s %.2f", siglaMoeda, valor);
        }

        public boolean isSelecionada() {
            return selecionada;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }
    }
}
