package br.com.gartetix.passenger.drivermachine.passageiro;

import android.app.Activity;

/**
 * Tela principal do passageiro (fora desta parte do app): destino de navegação.
 */
public class MainPassageiroActivity extends Activity {
}
