/*
 * Scheduling service: ServicoCore does the sending and delivery, and this class only supplies the
 * path agendarTaxi, which is appended to the server base URL.
 */
package br.com.gartetix.passenger.drivermachine.servico;

import android.content.Context;

import br.com.gartetix.passenger.drivermachine.servico.core.ICallback;
import br.com.gartetix.passenger.drivermachine.servico.core.ServicoCore;

public class AgendarTaxiService extends ServicoCore {

    public AgendarTaxiService(Context ctx, ICallback callback) {
        super(ctx, callback);
    }

    @Override
    protected String getCaminho() {
        return "agendarTaxi";
    }
}
