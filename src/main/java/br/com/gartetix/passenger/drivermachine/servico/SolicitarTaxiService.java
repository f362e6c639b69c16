/*
 * Ride request service with path solicitarTaxi. When the post was sent but the reply failed, its
 * ICallbackIncompletePost gets onIncompletePost instead of the normal callback.
 */
package br.com.gartetix.passenger.drivermachine.servico;

import android.content.Context;

import br.com.gartetix.passenger.drivermachine.servico.core.ICallbackIncompletePost;
import br.com.gartetix.passenger.drivermachine.servico.core.ServicoCore;

public class SolicitarTaxiService extends ServicoCore {

    public SolicitarTaxiService(Context ctx, ICallbackIncompletePost callback) {
        super(ctx, callback);
    }

    @Override
    protected String getCaminho() {
        return "solicitarTaxi";
    }
}
