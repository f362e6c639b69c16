package br.com.gartetix.passenger.drivermachine.obj.enumerator;

/**
 * Resultado da consulta de status depois de uma solicitação sem resposta completa.
 */
public enum ErrConnStatusEnum {
    /** O servidor tem uma corrida ativa do cliente: a solicitação chegou. */
    DIFF_STATUS,
    /** O servidor não tem corrida ativa do cliente. */
    SAME_STATUS,
    /** A consulta falhou. */
    FAIL
}
