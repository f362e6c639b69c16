/*
 * The outer class only nests a serializable MotivoCancelamento whose one motivo string has a
 * getter but no setter.
 */
package br.com.gartetix.passenger.drivermachine.obj.json;

import java.io.Serializable;

public class MotivoCancelamentoObj implements Serializable {

    public static class MotivoCancelamento implements Serializable {
        private String motivo;

        public String getMotivo() {
            return motivo;
        }
    }
}
