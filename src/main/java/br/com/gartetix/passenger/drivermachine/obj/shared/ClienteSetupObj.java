/*
 * Persisted client profile and setup: identity, contact data, categories, payment types, request
 * filters and feature flags. getTipoPagamentoDefault resolves the stored default type code to the
 * matching entry of tiposPagamento. salvarDadosNova records the choices of a request just made and
 * saves. carregarFromEstimativaCategoriasObj only replaces the categories and filters in memory.
 */
package br.com.gartetix.passenger.drivermachine.obj.shared;

import android.content.Context;

import br.com.gartetix.passenger.drivermachine.obj.json.CategoriaObj;
import br.com.gartetix.passenger.drivermachine.obj.json.EstimativasCategoriasObj;
import br.com.gartetix.passenger.drivermachine.obj.json.TipoPagamentoObj;

public class ClienteSetupObj extends BaseSharedObj {

    private String clienteID;
    private String nome;
    private String email;
    private String telefone;
    private String legendaObservacao;
    private EstimativasCategoriasObj.FiltroSolicitacao[] filtros_solicitacao;
    private CategoriaObj[] categorias;
    private TipoPagamentoObj[] tiposPagamento;
    /**
     * Tipo de pagamento padrão do cliente; passa a ser o da última solicitação.
     */
    private String tipoPagamentoDefault;
    private Integer categoriaIdUltimaSolicitacao;
    private boolean permitidoAgendarCorrida;
    private boolean exibir_estimativa_corrida;
    private boolean usar_geocode_nativo_gps;

    public static ClienteSetupObj carregar(Context ctx) {
        return carregar(ctx, ClienteSetupObj.class);
    }

    public String getClienteID() {
        return clienteID;
    }

    public String getNome() {
        return nome;
    }

    public String getEmail() {
        return email;
    }

    public String getTelefone() {
        return telefone;
    }

    public String getLegendaObservacao() {
        return legendaObservacao;
    }

    public EstimativasCategoriasObj.FiltroSolicitacao[] getFiltros_solicitacao() {
        return filtros_solicitacao;
    }

    public CategoriaObj[] getCategorias() {
        return categorias;
    }

    public TipoPagamentoObj[] getTiposPagamento() {
        return tiposPagamento;
    }

    /**
     * Linear search that compares each type's code with tipoPagamentoDefault. It returns null when
     * the list is missing or empty, when no default was ever set, or when no code matches. For
     * example, with types coded A and B and default B, it returns the second entry.
     */
    public TipoPagamentoObj getTipoPagamentoDefault() {
        if (tiposPagamento != null) {
            for (TipoPagamentoObj tp : tiposPagamento) {
                if (tp.getTipo().equals(tipoPagamentoDefault)) return tp;
            }
        }
        return null;
    }

    public boolean isPermitidoAgendarCorrida() {
        return permitidoAgendarCorrida;
    }

    public boolean getExibir_estimativa_corrida() {
        return exibir_estimativa_corrida;
    }

    public boolean getUsar_geocode_nativo_gps() {
        return usar_geocode_nativo_gps;
    }

    /**
     * Guarda as categorias e os filtros da resposta das estimativas.
     */
    public void carregarFromEstimativaCategoriasObj(Context ctx, EstimativasCategoriasObj obj) {
        // Neither assignment calls salvar, so these values reach storage only if the object is
        // saved later, as salvarDadosNova does.
        categorias = obj.getResponse().getCategorias();
        filtros_solicitacao = obj.getResponse().getFiltrosSolicitacao();
    }

    /**
     * Guarda o tipo de pagamento e a categoria da solicitação feita.
     */
    public void salvarDadosNova(Context ctx, String tipoPagamento, Integer categoriaId) {
        tipoPagamentoDefault = tipoPagamento;
        categoriaIdUltimaSolicitacao = categoriaId;
        // Persists the whole object, including any categories and filters that were set earlier in
        // memory.
        salvar(ctx);
    }
}
