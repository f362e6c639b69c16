/*
 * Single-method callback that hands back one EnderecoObj.
 */
package br.com.gartetix.passenger.drivermachine.mapa;

import br.com.gartetix.passenger.drivermachine.obj.telas.EnderecoObj;

public interface ICallbackAddress {
    void callback(EnderecoObj endereco);
}
