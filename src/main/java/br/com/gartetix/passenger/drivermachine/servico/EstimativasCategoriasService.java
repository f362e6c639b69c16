/*
 * Category estimates service with path estimativasCategorias. It takes an ICallback2, so its
 * callback also learns whether a failure came from the connection.
 */
package br.com.gartetix.passenger.drivermachine.servico;

import android.content.Context;

import br.com.gartetix.passenger.drivermachine.servico.core.ICallback2;
import br.com.gartetix.passenger.drivermachine.servico.core.ServicoCore;

public class EstimativasCategoriasService extends ServicoCore {

    public EstimativasCategoriasService(Context ctx, ICallback2 callback) {
        super(ctx, callback);
    }

    @Override
    protected String getCaminho() {
        return "estimativasCategorias";
    }
}
