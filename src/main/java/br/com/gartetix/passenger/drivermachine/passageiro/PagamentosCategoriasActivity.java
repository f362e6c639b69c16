package br.com.gartetix.passenger.drivermachine.passageiro;

import android.app.Activity;

/**
 * Escolha da forma de pagamento (fora desta parte do app): destino de navegação.
 */
public class PagamentosCategoriasActivity extends Activity {
}
