/*
 * Persisted draft of the request being built: the origin, an ordered list whose last entry is the
 * destination, the category, a note, a discount percentage and a coupon code. getEnderecoDestino
 * derives the destination from that list instead of storing it separately.
 */
package br.com.gartetix.passenger.drivermachine.obj.shared;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import br.com.gartetix.passenger.drivermachine.obj.json.CategoriaObj;
import br.com.gartetix.passenger.drivermachine.obj.telas.EnderecoObj;

/**
 * A solicitação em preparo: origem, paradas seguidas do destino, categoria, observação.
 */
public class NovaSolicitacaoSetupObj extends BaseSharedObj {

    private EnderecoObj enderecoOrigem;
    private List<EnderecoObj> listaParadas = new ArrayList<>();
    private CategoriaObj categoriaObj;
    private String observacao;
    private Float percDesconto;
    private String codigo_cupom;

    public static NovaSolicitacaoSetupObj carregar(Context ctx) {
        return carregar(ctx, NovaSolicitacaoSetupObj.class);
    }

    public EnderecoObj getEnderecoOrigem() {
        return enderecoOrigem;
    }

    /**
     * Paradas seguidas do destino (a última entrada).
     */
    public List<EnderecoObj> getListaParadas() {
        // Returns the live list, so adding or removing entries through it changes what
        // getEnderecoDestino returns.
        return listaParadas;
    }

    public EnderecoObj getEnderecoDestino() {
        // Returns null for an empty list. With one entry, that entry is the destination and there
        // are no intermediate stops; with three entries, the third is the destination.
        return listaParadas.isEmpty() ? null : listaParadas.get(listaParadas.size() - 1);
    }

    public CategoriaObj getCategoriaObj() {
        return categoriaObj;
    }

    public void setCategoriaObj(CategoriaObj categoriaObj) {
        this.categoriaObj = categoriaObj;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public void setPercDesconto(Float percDesconto) {
        this.percDesconto = percDesconto;
    }

    public void setCodigo_cupom(String codigo_cupom) {
        this.codigo_cupom = codigo_cupom;
    }
}
