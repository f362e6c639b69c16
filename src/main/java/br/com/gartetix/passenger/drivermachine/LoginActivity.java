package br.com.gartetix.passenger.drivermachine;

import android.app.Activity;

/**
 * Tela de login (fora desta parte do app): destino de navegação.
 */
public class LoginActivity extends Activity {
}
