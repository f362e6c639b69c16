/*
 * Write-only holder for the pickup address of a sent request, with text fields and coordinates
 * filled through setters. It is loaded through carregar and is also embedded in
 * SolicitacaoSetupObj. Nothing in it calls salvar, so persisting the values is up to the code that
 * saves it.
 */
package br.com.gartetix.passenger.drivermachine.obj.shared;

import android.content.Context;

/**
 * Endereço de partida da solicitação enviada.
 */
public class EnderecoSolicitacaoSetupObj extends BaseSharedObj {

    private String endereco;
    private String complemento;
    private String bairro;
    private String cidade;
    private String cep;
    private String apelido;
    private Double lat;
    private Double lng;

    public static EnderecoSolicitacaoSetupObj carregar(Context ctx) {
        return carregar(ctx, EnderecoSolicitacaoSetupObj.class);
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public void setApelido(String apelido) {
        this.apelido = apelido;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }
}
