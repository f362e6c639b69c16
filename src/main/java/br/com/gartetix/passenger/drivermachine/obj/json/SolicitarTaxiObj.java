/*
 * Request object like AgendarTaxiObj, with user id, version and SolicitacaoObj, that also exposes
 * a response SolicitacaoBaseObj, null until something fills it.
 */
package br.com.gartetix.passenger.drivermachine.obj.json;

public class SolicitarTaxiObj extends BaseJsonObj {

    private String user_id;
    private String versao;
    private SolicitacaoBaseObj.SolicitacaoObj solicitacao;
    private SolicitacaoBaseObj response;

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setVersao(String versao) {
        this.versao = versao;
    }

    public void setSolicitacao(SolicitacaoBaseObj.SolicitacaoObj solicitacao) {
        this.solicitacao = solicitacao;
    }

    public SolicitacaoBaseObj getResponse() {
        return response;
    }
}
