/*
 * Receives a service's error text, which is null on success, and its parsed reply, if one was
 * read.
 */
package br.com.gartetix.passenger.drivermachine.servico.core;

import java.io.Serializable;

public interface ICallback {
    void callback(String msgErro, Serializable objSerializable);
}
