/*
 * Request and response for category estimates. The setters fill the request with client id, start
 * coordinates, stops, date, hour and coupon code. The server answer is read through getResponse as
 * EstimativasCategoriasResponse, which holds distance, time, pending amount, currency, filters and
 * the categories with their per-payment estimates.
 */
package br.com.gartetix.passenger.drivermachine.obj.json;

import java.io.Serializable;
import java.util.List;

import br.com.gartetix.passenger.drivermachine.obj.telas.EnderecoObj;

public class EstimativasCategoriasObj extends BaseJsonObj {

    private String clienteId;
    /**
     * Start coordinates are sent as strings, so the caller must format the numbers before setting
     * them.
     */
    private String latPartida;
    private String lngPartida;
    /**
     * Stops reuse EnderecoObj; the list is stored as given, not copied.
     */
    private List<EnderecoObj> latlngParadas;
    /**
     * Date and hour are separate strings with no format check here.
     */
    private String data;
    private String hora;
    private String codigoCupom;
    /**
     * Null until something fills it; this class has no setter for it.
     */
    private EstimativasCategoriasResponse response;

    public void setClienteId(String clienteId) {
        this.clienteId = clienteId;
    }

    public void setLatPartida(String latPartida) {
        this.latPartida = latPartida;
    }

    public void setLngPartida(String lngPartida) {
        this.lngPartida = lngPartida;
    }

    public void setLatlngParadas(List<EnderecoObj> latlngParadas) {
        this.latlngParadas = latlngParadas;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public void setCodigoCupom(String codigoCupom) {
        this.codigoCupom = codigoCupom;
    }

    public EstimativasCategoriasResponse getResponse() {
        return response;
    }

    public static class EstimativasCategoriasResponse implements Serializable {
        private String estimativaKm;
        private String estimativaMinutos;
        private Integer estimativaId;
        /**
         * Boxed amount that stays null when absent; it sits next to the SolicitacaoValorDetalhe
         * entries, whose ids are strings.
         */
        private Float valorPendente;
        /**
         * Each entry exposes only a string id.
         */
        private EstimativaCorridaObj.SolicitacaoValorDetalhe[] solicitacaoValorDetalhes;
        private String siglaMoeda;
        private FiltroSolicitacao[] filtrosSolicitacao;
        /**
         * Each category carries its own estimates per payment type; see
         * CategoriaObj.getValorEstimativaPagamento.
         */
        private CategoriaObj[] categorias;

        public String getEstimativaKm() {
            return estimativaKm;
        }

        public String getEstimativaMinutos() {
            return estimativaMinutos;
        }

        public Integer getEstimativaId() {
            return estimativaId;
        }

        public Float getValorPendente() {
            return valorPendente;
        }

        public EstimativaCorridaObj.SolicitacaoValorDetalhe[] getSolicitacaoValorDetalhes() {
            return solicitacaoValorDetalhes;
        }

        public String getSiglaMoeda() {
            return siglaMoeda;
        }

        public FiltroSolicitacao[] getFiltrosSolicitacao() {
            return filtrosSolicitacao;
        }

        public CategoriaObj[] getCategorias() {
            return categorias;
        }
    }

    /**
     * Filtro que o passageiro pode exigir na solicitação (ex.: aceita animais).
     */
    public static class FiltroSolicitacao implements Serializable {
        /**
         * Returned by getStringIdentifier, whose name differs from the field's.
         */
        private String identificador;
        private String nome;

        public String getStringIdentifier() {
            return identificador;
        }

        public String getNome() {
            return nome;
        }
    }
}
