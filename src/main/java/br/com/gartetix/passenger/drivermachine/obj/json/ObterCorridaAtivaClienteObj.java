package br.com.gartetix.passenger.drivermachine.obj.json;

public class ObterCorridaAtivaClienteObj extends BaseJsonObj {

    private String cliente_id;
    /**
     * Corrida ativa do cliente no servidor, ou null quando não há.
     */
    private SolicitacaoBaseObj response;

    public void setCliente_id(String cliente_id) {
        this.cliente_id = cliente_id;
    }

    public SolicitacaoBaseObj getResponse() {
        return response;
    }
}
