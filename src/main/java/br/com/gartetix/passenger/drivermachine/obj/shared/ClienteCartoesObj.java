/*
 * Holds the passenger's saved cards as a persisted shared object, obtained through getInstance,
 * and picks out the card marked as main. CartaoObj carries each card's id, last digits, issuer,
 * icon URL and main flag.
 */
package br.com.gartetix.passenger.drivermachine.obj.shared;

import android.content.Context;

import java.io.Serializable;

public class ClienteCartoesObj extends BaseSharedObj {

    /**
     * Starts as an empty array, so getCartoes and getCartaoPrincipal can loop without a null check
     * when nothing was stored.
     */
    private CartaoObj[] cartoes = new CartaoObj[0];

    public static ClienteCartoesObj getInstance(Context ctx) {
        return carregar(ctx, ClienteCartoesObj.class);
    }

    public CartaoObj[] getCartoes() {
        return cartoes;
    }

    /**
     * Returns the first card in array order whose principal flag is set, or null when none is set
     * or the array is empty.
     */
    public CartaoObj getCartaoPrincipal() {
        for (CartaoObj c : cartoes) {
            if (c.principal) return c;
        }
        return null;
    }

    public static class CartaoObj implements Serializable {
        private String id;
        private String ultimos_digitos;
        private String operadora;
        private String urlIcone;
        private boolean principal;

        public String getId() {
            return id;
        }

        public String getUltimos_digitos() {
            return ultimos_digitos;
        }

        public String getOperadora() {
            return operadora;
        }

        public String getUrlIcone() {
            return urlIcone;
        }
    }
}
