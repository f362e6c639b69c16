/*
 * Holds a ride request in two shapes. The outer object is the read side, an id plus a
 * StatusSolicitacao that wraps a status string. The inner SolicitacaoObj is the write side, filled
 * through setters and handed to setSolicitacao of SolicitarTaxiObj or AgendarTaxiObj. No setter
 * here validates, converts or copies its argument; each just stores the reference or value it is
 * given.
 */
package br.com.gartetix.passenger.drivermachine.obj.json;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import br.com.gartetix.passenger.drivermachine.obj.telas.EnderecoObj;

/**
 * Solicitação como o servidor a devolve (id e status); a classe interna SolicitacaoObj são os dados enviados.
 */
public class SolicitacaoBaseObj implements Serializable {

    /**
     * No getter reads the id in this class; only the status is exposed.
     */
    private String id;
    private StatusSolicitacao statusSolicitacao;

    /**
     * Null while nothing has filled the field, since this class has no setter for it, so check it
     * before calling getStatus.
     */
    public StatusSolicitacao getStatusSolicitacao() {
        return statusSolicitacao;
    }

    /**
     * Static nested class, so it can exist without an outer SolicitacaoBaseObj.
     */
    public static class StatusSolicitacao implements Serializable {
        private String status;

        public String getStatus() {
            return status;
        }
    }

    /**
     * Non-static inner class: each instance is created through an existing SolicitacaoBaseObj, as
     * outer.new SolicitacaoObj(), and keeps a hidden reference to it that Java serialization
     * writes out together with it.
     */
    public class SolicitacaoObj implements Serializable {

        /**
         * Date and hour are plain strings; nothing here checks their format.
         */
        private String data;
        private String hora;
        private String cliente_id;
        private String nome_passageiro;
        private String telefone_passageiro;
        private String observacao;
        /**
         * These primitive flags read false when their setters are never called, unlike the boxed
         * fields, which stay null.
         */
        private boolean motorista_mulher;
        private boolean aceita_animais;
        private boolean aceita_encomendas;
        /**
         * Keyed by string with a true or false per key; the map is stored as given, so later
         * changes by the caller show up here.
         */
        private Map<String, Boolean> filtros_solicitacao;
        private String endereco_partida;
        private String apelido_endereco_partida;
        /**
         * Left null when no driver id is set.
         */
        private String taxista_id;
        private String complemento_partida;
        private String bairro_partida;
        private String nome_cidade_partida;
        private String nome_uf_partida;
        /**
         * Boxed Doubles, so an unset point stays null rather than 0.0, which would be a real
         * position.
         */
        private Double lat_partida;
        private Double lng_partida;
        private String cep_partida;
        /**
         * Free-text source label for the start address, stored as given.
         */
        private String endereco_partida_provider;
        /**
         * The destination group mirrors the start group but has no complement or postal code
         * field.
         */
        private Double lat_desejado;
        private Double lng_desejado;
        private String endereco_desejado;
        private String apelido_endereco_desejado;
        private String bairro_desejado;
        private String nome_cidade_desejado;
        private String nome_uf_desejado;
        private String endereco_desejado_provider;
        /**
         * Intermediate stops as EnderecoObj, in list order; the list is kept by reference, not
         * copied.
         */
        private List<EnderecoObj> paradas;
        /**
         * Payment type as a string code; nothing here checks it against known values.
         */
        private String tipo_pagamento;
        private boolean pedido_via_ticket;
        private boolean pedido_via_voucher;
        /**
         * Voucher flag, series and number are separate fields, all stored independently with no
         * consistency check among them.
         */
        private String bandeira_voucher_pedido_id;
        private String serie_voucher_pedido;
        private String numero_voucher_pedido;
        /**
         * Card acceptance flags default to false like the other primitive booleans.
         */
        private boolean aceita_cartao_credito;
        private boolean aceita_cartao_debito;
        private String cc_id;
        /**
         * Estimates travel as strings; CategoriaObj yields the value as a Float, so it has to be
         * formatted before this setter, while the km and minute strings of
         * EstimativasCategoriasResponse fit directly.
         */
        private String estimativa_valor;
        private String estimativa_valor_integral;
        private String estimativa_minutos;
        private String estimativa_km;
        /**
         * String ids kept by reference; SolicitacaoValorDetalhe.getId also returns a String, so
         * those ids fit here as they are.
         */
        private String[] solicitacao_pendencias_ids;
        /**
         * Integer here while CategoriaObj.getId returns a String, so the category id must be
         * parsed before it is set.
         */
        private Integer categoria_id;
        /**
         * Same boxed Integer type as EstimativasCategoriasResponse.getEstimativaId, so it can be
         * passed straight through, null included.
         */
        private Integer estimativa_id;
        /**
         * Same Float type as EstimativaPagamentoObj.getPercDesconto; null when no discount was
         * chosen.
         */
        private Float percDesconto;
        private String codigo_cupom;

        public void setData(String data) {
            this.data = data;
        }

        public void setHora(String hora) {
            this.hora = hora;
        }

        public void setCliente_id(String cliente_id) {
            this.cliente_id = cliente_id;
        }

        public void setNome_passageiro(String nome_passageiro) {
            this.nome_passageiro = nome_passageiro;
        }

        public void setTelefone_passageiro(String telefone_passageiro) {
            this.telefone_passageiro = telefone_passageiro;
        }

        public void setObservacao(String observacao) {
            this.observacao = observacao;
        }

        public void setMotorista_mulher(boolean motorista_mulher) {
            this.motorista_mulher = motorista_mulher;
        }

        public void setAceita_animais(boolean aceita_animais) {
            this.aceita_animais = aceita_animais;
        }

        public void setAceita_encomendas(boolean aceita_encomendas) {
            this.aceita_encomendas = aceita_encomendas;
        }

        /**
         * Keeps the caller's map instance; clearing or editing it afterwards changes what this
         * object holds.
         */
        public void setFiltros_solicitacao(Map<String, Boolean> filtros_solicitacao) {
            this.filtros_solicitacao = filtros_solicitacao;
        }

        public void setEndereco_partida(String endereco_partida) {
            this.endereco_partida = endereco_partida;
        }

        public void setApelido_endereco_partida(String apelido_endereco_partida) {
            this.apelido_endereco_partida = apelido_endereco_partida;
        }

        public void setTaxista_id(String taxista_id) {
            this.taxista_id = taxista_id;
        }

        public void setComplemento_partida(String complemento_partida) {
            this.complemento_partida = complemento_partida;
        }

        public void setBairro_partida(String bairro_partida) {
            this.bairro_partida = bairro_partida;
        }

        public void setNome_cidade_partida(String nome_cidade_partida) {
            this.nome_cidade_partida = nome_cidade_partida;
        }

        public void setNome_uf_partida(String nome_uf_partida) {
            this.nome_uf_partida = nome_uf_partida;
        }

        public void setLat_partida(Double lat_partida) {
            this.lat_partida = lat_partida;
        }

        public void setLng_partida(Double lng_partida) {
            this.lng_partida = lng_partida;
        }

        public void setCep_partida(String cep_partida) {
            this.cep_partida = cep_partida;
        }

        public void setEndereco_partida_provider(String endereco_partida_provider) {
            this.endereco_partida_provider = endereco_partida_provider;
        }

        public void setLat_desejado(Double lat_desejado) {
            this.lat_desejado = lat_desejado;
        }

        public void setLng_desejado(Double lng_desejado) {
            this.lng_desejado = lng_desejado;
        }

        public void setEndereco_desejado(String endereco_desejado) {
            this.endereco_desejado = endereco_desejado;
        }

        public void setApelido_endereco_desejado(String apelido_endereco_desejado) {
            this.apelido_endereco_desejado = apelido_endereco_desejado;
        }

        public void setBairro_desejado(String bairro_desejado) {
            this.bairro_desejado = bairro_desejado;
        }

        public void setNome_cidade_desejado(String nome_cidade_desejado) {
            this.nome_cidade_desejado = nome_cidade_desejado;
        }

        public void setNome_uf_desejado(String nome_uf_desejado) {
            this.nome_uf_desejado = nome_uf_desejado;
        }

        public void setEndereco_desejado_provider(String endereco_desejado_provider) {
            this.endereco_desejado_provider = endereco_desejado_provider;
        }

        /**
         * Stores the list reference; adding stops to it after this call also changes this request.
         */
        public void setParadas(List<EnderecoObj> paradas) {
            this.paradas = paradas;
        }

        public void setTipo_pagamento(String tipo_pagamento) {
            this.tipo_pagamento = tipo_pagamento;
        }

        public void setPedido_via_ticket(boolean pedido_via_ticket) {
            this.pedido_via_ticket = pedido_via_ticket;
        }

        public void setPedido_via_voucher(boolean pedido_via_voucher) {
            this.pedido_via_voucher = pedido_via_voucher;
        }

        public void setBandeira_voucher_pedido_id(String bandeira_voucher_pedido_id) {
            this.bandeira_voucher_pedido_id = bandeira_voucher_pedido_id;
        }

        public void setSerie_voucher_pedido(String serie_voucher_pedido) {
            this.serie_voucher_pedido = serie_voucher_pedido;
        }

        public void setNumero_voucher_pedido(String numero_voucher_pedido) {
            this.numero_voucher_pedido = numero_voucher_pedido;
        }

        public void setAceita_cartao_credito(boolean aceita_cartao_credito) {
            this.aceita_cartao_credito = aceita_cartao_credito;
        }

        public void setAceita_cartao_debito(boolean aceita_cartao_debito) {
            this.aceita_cartao_debito = aceita_cartao_debito;
        }

        public void setCc_id(String cc_id) {
            this.cc_id = cc_id;
        }

        public void setEstimativa_valor(String estimativa_valor) {
            this.estimativa_valor = estimativa_valor;
        }

        public void setEstimativa_valor_integral(String estimativa_valor_integral) {
            this.estimativa_valor_integral = estimativa_valor_integral;
        }

        public void setEstimativa_minutos(String estimativa_minutos) {
            this.estimativa_minutos = estimativa_minutos;
        }

        public void setEstimativa_km(String estimativa_km) {
            this.estimativa_km = estimativa_km;
        }

        /**
         * Stores the array reference; writes into the array afterwards remain visible here.
         */
        public void setSolicitacao_pendencias_ids(String[] solicitacao_pendencias_ids) {
            this.solicitacao_pendencias_ids = solicitacao_pendencias_ids;
        }

        public void setCategoria_id(Integer categoria_id) {
            this.categoria_id = categoria_id;
        }

        public void setEstimativa_id(Integer estimativa_id) {
            this.estimativa_id = estimativa_id;
        }

        /**
         * Accepts null, which leaves the field unset as if never called.
         */
        public void setPercDesconto(Float percDesconto) {
            this.percDesconto = percDesconto;
        }

        /**
         * Coupon code stored as given; an empty string and null are kept distinct.
         */
        public void setCodigo_cupom(String codigo_cupom) {
            this.codigo_cupom = codigo_cupom;
        }
    }
}
