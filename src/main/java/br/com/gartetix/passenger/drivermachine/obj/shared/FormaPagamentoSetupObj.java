/*
 * Persisted choice of how a request will be paid: payment type, chosen card, coupon, discount
 * estimate and voucher data. The is* methods classify the choice through one null-safe helper that
 * compares the stored type's code with the TipoPagamentoObj constants. All of them return false
 * until a type is set.
 */
package br.com.gartetix.passenger.drivermachine.obj.shared;

import android.content.Context;

import java.io.Serializable;

import br.com.gartetix.passenger.drivermachine.obj.json.CategoriaObj;
import br.com.gartetix.passenger.drivermachine.obj.json.TipoPagamentoObj;

/**
 * Forma de pagamento escolhida para a solicitação.
 */
public class FormaPagamentoSetupObj extends BaseSharedObj {

    private TipoPagamentoObj tipoPagamento;
    /**
     * Set independently of tipoPagamento; nothing here clears it when the type changes.
     */
    private ClienteCartoesObj.CartaoObj cartao;
    private CupomObj cupom;
    private CategoriaObj.EstimativaPagamentoObj desconto;
    /**
     * bandeira_voucher_id, serie and numero have no setters in this class, only getters.
     */
    private String bandeira_voucher_id;
    private String serie;
    private String numero;

    public static FormaPagamentoSetupObj carregar(Context ctx) {
        return carregar(ctx, FormaPagamentoSetupObj.class);
    }

    public TipoPagamentoObj getTipoPagamento() {
        return tipoPagamento;
    }

    public void setTipoPagamento(TipoPagamentoObj tipoPagamento) {
        this.tipoPagamento = tipoPagamento;
    }

    public ClienteCartoesObj.CartaoObj getCartao() {
        return cartao;
    }

    public void setCartaoObj(ClienteCartoesObj.CartaoObj cartao) {
        this.cartao = cartao;
    }

    public CupomObj getCupom() {
        return cupom;
    }

    public void setCupom(CupomObj cupom) {
        this.cupom = cupom;
    }

    public CategoriaObj.EstimativaPagamentoObj getDesconto() {
        return desconto;
    }

    public void setDesconto(CategoriaObj.EstimativaPagamentoObj desconto) {
        this.desconto = desconto;
    }

    public String getBandeira_voucher_id() {
        return bandeira_voucher_id;
    }

    public String getSerie() {
        return serie;
    }

    public String getNumero() {
        return numero;
    }

    /**
     * Calls equals on the constant, so a type whose code is null returns false instead of
     * throwing. A missing type also returns false.
     */
    private boolean isTipo(String tipo) {
        return tipoPagamento != null && tipo.equals(tipoPagamento.getTipo());
    }

    public boolean isETicket() {
        return isTipo(TipoPagamentoObj.ETICKET);
    }

    public boolean isVoucher() {
        return isTipo(TipoPagamentoObj.VOUCHER);
    }

    public boolean isCredito() {
        return isTipo(TipoPagamentoObj.CARTAO_CREDITO);
    }

    public boolean isDebito() {
        return isTipo(TipoPagamentoObj.CARTAO_DEBITO);
    }

    public boolean isCartaoApp() {
        return isTipo(TipoPagamentoObj.CARTAO_APP);
    }

    public static class CupomObj implements Serializable {
        private String codigo;

        public String getCodigo() {
            return codigo;
        }
    }
}
