package br.com.gartetix.passenger.drivermachine.obj.json;

import java.io.Serializable;

public class EstimativaCorridaObj implements Serializable {

    /**
     * Pendência do cliente incluída no valor da estimativa.
     */
    public static class SolicitacaoValorDetalhe implements Serializable {
        private String id;

        public String getId() {
            return id;
        }
    }
}
