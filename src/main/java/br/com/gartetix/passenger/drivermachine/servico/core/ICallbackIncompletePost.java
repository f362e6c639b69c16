package br.com.gartetix.passenger.drivermachine.servico.core;

/**
 * Também avisado quando a requisição foi enviada mas a resposta não chegou inteira.
 */
public interface ICallbackIncompletePost extends ICallback {
    void onIncompletePost(Throwable erro);
}
