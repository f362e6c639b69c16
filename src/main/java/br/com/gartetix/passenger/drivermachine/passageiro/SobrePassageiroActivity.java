package br.com.gartetix.passenger.drivermachine.passageiro;

import android.app.Activity;

/**
 * Tela sobre o app e contato (fora desta parte do app): destino de navegação.
 */
public class SobrePassageiroActivity extends Activity {
}
