/*
 * Payment option with a type code, display name, icon URL and optional discount percentages;
 * equality and hashing depend only on the type code.
 */
package br.com.gartetix.passenger.drivermachine.obj.json;

import java.io.Serializable;

public class TipoPagamentoObj implements Serializable {

    public static final String DINHEIRO = "D";
    public static final String CARTAO_CREDITO = "CC";
    public static final String CARTAO_DEBITO = "CD";
    public static final String VOUCHER = "V";
    public static final String ETICKET = "T";
    public static final String CARTAO_APP = "CA";

    private String tipo;
    private String nome;
    private String urlIcone;
    /**
     * Percentuais de desconto que o passageiro pode oferecer com este tipo.
     */
    private Float[] descontos;

    public String getTipo() {
        return tipo;
    }

    public String getNome() {
        return nome;
    }

    public String getUrlIcone() {
        return urlIcone;
    }

    /**
     * False for both a missing and an empty array, so callers need no separate null check.
     */
    public boolean hasDesconto() {
        return descontos != null && descontos.length > 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both type codes are non-null and match, ignoring name, icon and
        // discounts; with a null type an object isn't even equal to itself.
        return o instanceof TipoPagamentoObj && tipo != null && tipo.equals(((TipoPagamentoObj) o).tipo);
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null type, consistent with equals.
        return tipo == null ? 0 : tipo.hashCode();
    }
}
