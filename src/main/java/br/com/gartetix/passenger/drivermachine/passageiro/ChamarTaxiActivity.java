package br.com.gartetix.passenger.drivermachine.passageiro;

import android.app.Activity;

/**
 * Escolha de origem e destino (fora desta parte do app): destino de navegação.
 */
public class ChamarTaxiActivity extends Activity {

    public static final String EXTRA_EXIBIR_SOMENTE_DESTINOS = "EXTRA_EXIBIR_SOMENTE_DESTINOS";
    public static final String EXTRA_SOLICITAR_NAO_ATENDIDA_NOVAMENTE = "EXTRA_SOLICITAR_NAO_ATENDIDA_NOVAMENTE";
}
