/*
 * Category of ride with its estimates, keyed by payment type and discount.
 * getValorEstimativaPagamento looks up the array for a payment type and returns the value whose
 * discount matches exactly. EstimativaPagamentoObj holds one estimate with its discount and driver
 * count, and formats that discount for display.
 */
package br.com.gartetix.passenger.drivermachine.obj.json;

import android.content.Context;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Map;

public class CategoriaObj implements Serializable {

    private String id;
    private String nome;
    /**
     * Boxed, so it stays null when absent instead of reading as 0.
     */
    private Float estimativaOriginal;
    private boolean dinamicaAreaAtiva;
    /**
     * Estimativas por tipo de pagamento: a primeira sem desconto, depois uma por desconto do tipo.
     */
    private Map<String, EstimativaPagamentoObj[]> estimativaPagamentos;

    public String getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public Float getEstimativaOriginal() {
        return estimativaOriginal;
    }

    public void setEstimativaOriginal(Float estimativaOriginal) {
        this.estimativaOriginal = estimativaOriginal;
    }

    public boolean isDinamicaAreaAtiva() {
        return dinamicaAreaAtiva;
    }

    public void setDinamicaAreaAtiva(boolean dinamicaAreaAtiva) {
        this.dinamicaAreaAtiva = dinamicaAreaAtiva;
    }

    public void setEstimativaPagamentos(Map<String, EstimativaPagamentoObj[]> estimativaPagamentos) {
        this.estimativaPagamentos = estimativaPagamentos;
    }

    public EstimativaPagamentoObj[] getEstimativaPagamentos(String tipoPagamento) {
        // Null both when the map was never set and when it has no entry for this payment type.
        return estimativaPagamentos == null ? null : estimativaPagamentos.get(tipoPagamento);
    }

    /**
     * Valor estimado para o tipo de pagamento com o desconto dado, ou null sem essa estimativa.
     */
    public Float getValorEstimativaPagamento(String tipoPagamento, Float percDesconto) {
        EstimativaPagamentoObj[] estimativas = getEstimativaPagamentos(tipoPagamento);
        if (estimativas != null) {
            for (EstimativaPagamentoObj e : estimativas) {
                // Exact float comparison: with estimates at 0 and 10 percent, passing 10.0 returns
                // the second value and 12.5 returns null. Both this argument and each entry's
                // discount must be non-null, because floatValue is called on them.
                if (e.getPercDesconto().floatValue() == percDesconto.floatValue()) return e.getValorEstimativa();
            }
        }
        return null;
    }

    /**
     * One estimate per payment type and discount; qtd_motoristas is a boxed Integer and may be
     * null.
     */
    public static class EstimativaPagamentoObj implements Serializable {
        private Float valorEstimativa;
        private Float percDesconto;
        private Integer qtd_motoristas;

        public Float getValorEstimativa() {
            return valorEstimativa;
        }

        public Float getPercDesconto() {
            return percDesconto;
        }

        public Integer getQtd_motoristas() {
            return qtd_motoristas;
        }

        /**
         * Percentual sem casas decimais desnecessárias, no formato do idioma do aparelho (ex.: "12,5").
         */
        public String getDescontoString(Context ctx) {
            // Uses the first locale of the current configuration, so the separator follows the
            // device language.
            NumberFormat nf = NumberFormat.getNumberInstance(ctx.getResources().getConfiguration().getLocales().get(0));
            // Up to two decimals: 12.5 gives "12,5" in Portuguese and "12.5" in English, and 10.0
            // gives "10".
            nf.setMaximumFractionDigits(2);
            return nf.format(percDesconto);
        }
    }
}
