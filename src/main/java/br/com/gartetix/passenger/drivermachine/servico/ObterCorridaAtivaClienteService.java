/*
 * Service with path corridaAtivaCliente that asks the server for the client's active ride.
 * checkStatusSolicitacao wraps it: it builds the request with the stored client id, sends it
 * without a progress dialog, and reduces the reply to an ErrConnStatusEnum for the caller's
 * callback.
 */
package br.com.gartetix.passenger.drivermachine.servico;

import android.content.Context;

import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.enumerator.ErrConnStatusEnum;
import br.com.gartetix.passenger.drivermachine.obj.json.ObterCorridaAtivaClienteObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.gartetix.passenger.drivermachine.servico.core.ICallback;
import br.com.gartetix.passenger.drivermachine.servico.core.ServicoCore;

public class ObterCorridaAtivaClienteService extends ServicoCore {

    public ObterCorridaAtivaClienteService(Context ctx, ICallback callback) {
        super(ctx, callback);
    }

    @Override
    protected String getCaminho() {
        return "corridaAtivaCliente";
    }

    /**
     * Pergunta ao servidor se o cliente tem corrida ativa e entrega ao callback um ErrConnStatusEnum:
     * DIFF_STATUS quando tem, SAME_STATUS quando não tem, FAIL quando a consulta falhou.
     */
    public static void checkStatusSolicitacao(Context ctx, final ICallback callback) {
        ObterCorridaAtivaClienteObj obj = new ObterCorridaAtivaClienteObj();
        obj.setCliente_id(ClienteSetupObj.carregar(ctx).getClienteID());

        ObterCorridaAtivaClienteService service = new ObterCorridaAtivaClienteService(ctx, (msgErro, resposta) -> {
            ObterCorridaAtivaClienteObj corrida = (ObterCorridaAtivaClienteObj) resposta;
            // A null reply, or one marked unsuccessful, counts as a failure and passes on the
            // service's error text.
            if (corrida == null || !corrida.isSuccess()) callback.callback(msgErro, ErrConnStatusEnum.FAIL);
            else callback.callback(null, corrida.getResponse() != null ? ErrConnStatusEnum.DIFF_STATUS : ErrConnStatusEnum.SAME_STATUS);
        });
        service.setShowProgress(false);
        // With no network, enviar returns false and never calls back, so the failure is reported
        // here synchronously, before this method returns.
        if (!service.enviar(obj)) callback.callback(ctx.getString(R.string.internetNOK), ErrConnStatusEnum.FAIL);
    }
}
