/*
 * Persisted holder of the push messaging token, read through carregar and getToken; it has no
 * setter.
 */
package br.com.gartetix.passenger.drivermachine.obj.shared;

import android.content.Context;

public class FcmConfigObj extends BaseSharedObj {

    private String token;

    public static FcmConfigObj carregar(Context ctx) {
        return carregar(ctx, FcmConfigObj.class);
    }

    public String getToken() {
        return token;
    }
}
