/*
 * Like ICallback, plus errorConnection, which is true when the request threw instead of getting a
 * reply.
 */
package br.com.gartetix.passenger.drivermachine.servico.core;

import java.io.Serializable;

public interface ICallback2 {
    void callback(String msgErro, Serializable objSerializable, boolean errorConnection);
}
