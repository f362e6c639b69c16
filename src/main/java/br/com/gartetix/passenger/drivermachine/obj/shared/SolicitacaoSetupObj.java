/*
 * Persisted record of a request accepted by the server: the request body, the client id, a
 * timestamp and the pickup address, all set through setters.
 */
package br.com.gartetix.passenger.drivermachine.obj.shared;

import android.content.Context;

import br.com.gartetix.passenger.drivermachine.obj.json.SolicitacaoBaseObj;

/**
 * A solicitação enviada e aceita pelo servidor.
 */
public class SolicitacaoSetupObj extends BaseSharedObj {

    private SolicitacaoBaseObj solicitacao;
    private String clienteID;
    private long timestampSolicitacao;
    /**
     * Starts as an empty address, so getEndereco returns a usable object before any setEndereco
     * call. Passing null to setEndereco makes it return null.
     */
    private EnderecoSolicitacaoSetupObj endereco = new EnderecoSolicitacaoSetupObj();

    public static SolicitacaoSetupObj carregar(Context ctx) {
        return carregar(ctx, SolicitacaoSetupObj.class);
    }

    public void setSolicitacao(SolicitacaoBaseObj solicitacao) {
        this.solicitacao = solicitacao;
    }

    public void setClienteID(String clienteID) {
        this.clienteID = clienteID;
    }

    public void setTimestampSolicitacao(long timestampSolicitacao) {
        this.timestampSolicitacao = timestampSolicitacao;
    }

    public EnderecoSolicitacaoSetupObj getEndereco() {
        return endereco;
    }

    public void setEndereco(EnderecoSolicitacaoSetupObj endereco) {
        this.endereco = endereco;
    }
}
