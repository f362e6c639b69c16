/*
 * Robolectric tests for the forgot-password screen, run against the test server from BaseTeste.
 * Each test types into the email field, taps send, and waits with esperar until the screen either
 * starts an activity or shows a warning through mensagemAviso. It then checks which one happened.
 * abrir builds a screen with the full lifecycle. enviar returns the next started intent, which is
 * null when only a warning appeared.
 */
package br.com.gartetix.passenger.drivermachine.passageiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import br.com.gartetix.passenger.drivermachine.BaseTeste;
import br.com.gartetix.passenger.drivermachine.LoginActivity;
import br.com.gartetix.passenger.drivermachine.PassosFullScreenModalActivity;
import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.PassosModalObj;

public class EsqueceuSenhaActivityTest extends BaseTeste {

    private EsqueceuSenhaActivity abrir() {
        // setup() runs create, start and resume, so the views exist and any stored client data has
        // already been read.
        return Robolectric.buildActivity(EsqueceuSenhaActivity.class, new Intent(app, EsqueceuSenhaActivity.class)).setup().get();
    }

    private Intent enviar(EsqueceuSenhaActivity a, String email) {
        ((EditText) a.findViewById(R.id.edtEmail)).setText(email);
        a.findViewById(R.id.btnEnviarEmail).performClick();
        // The send is asynchronous. Without this wait, getNextStartedActivity could be read before
        // the server answered and return null even on success. The peek call does not consume the
        // intent.
        esperar(() -> shadowOf(a).peekNextStartedActivityForResult() != null || mensagemAviso() != null);
        // getNextStartedActivity consumes the intent it returns. A later call therefore sees only
        // activities started after this one.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void emailVemDoClienteGuardado() {
        // The stored address has spaces around it, and the field must show it trimmed.
        guardar("ClienteSetupObj", "{'email':' ana@exemplo.com '}");
        assertEquals("ana@exemplo.com", ((EditText) abrir().findViewById(R.id.edtEmail)).getText().toString());
    }

    @Test
    public void envioComSucessoAbreOsPassos() {
        // The address carries spaces and capitals, yet the send must still succeed and open the
        // steps modal.
        Intent modal = enviar(abrir(), " Ana@Exemplo.com ");
        assertEquals(PassosFullScreenModalActivity.class.getName(), modal.getComponent().getClassName());
        PassosModalObj dados = (PassosModalObj) modal.getSerializableExtra("DADOS_ALIMENTAR_TELA");
        assertEquals(app.getString(R.string.email_enviado), dados.getTitulo());
        assertEquals(3, dados.getPassos().size());
        assertEquals(app.getString(R.string.verifique_caixa_spam), dados.getPassos().get(0)[1]);
        assertEquals(app.getString(R.string.troquei_senha), dados.getAcaoPositivaTitulo());
        assertEquals(app.getString(R.string.reenviar_email), dados.getAcaoNegativaTitulo());
    }

    @Test
    public void botoesDoModalVoltamAoLoginOuReenviam() {
        EsqueceuSenhaActivity a = abrir();
        Intent modal = enviar(a, "ana@exemplo.com");

        // The modal is built from the captured intent so its real buttons can produce the result
        // intent.
        ActivityController<PassosFullScreenModalActivity> c = Robolectric.buildActivity(PassosFullScreenModalActivity.class, modal).setup();
        c.get().findViewById(R.id.btnAcaoNegativa).performClick();
        assertTrue(c.get().isFinishing());
        // receiveResult hands the modal's result back to the forgot-password screen. After the
        // negative action it resends, so a second enviar sees a new modal intent.
        shadowOf(a).receiveResult(modal, Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
        assertNotNull(enviar(a, "ana@exemplo.com"));

        c = Robolectric.buildActivity(PassosFullScreenModalActivity.class, modal).setup();
        c.get().findViewById(R.id.btnAcaoPositiva).performClick();
        // Only the positive action sets PRESSIONOU_ACAO_POSITIVA to true. That flag is what makes
        // the screen go back to login instead of resending.
        assertTrue(shadowOf(c.get()).getResultIntent().getBooleanExtra("PRESSIONOU_ACAO_POSITIVA", false));
        shadowOf(a).receiveResult(modal, Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TOP must be set so the login screen already in the stack is reused.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void loginDesconhecidoMostraOErroDoServidor() {
        assertNull(enviar(abrir(), "ninguem@exemplo.com"));
        // The warning text comes from the server unchanged, not from a string resource.
        assertEquals("E-mail não cadastrado.", mensagemAviso());
    }

    @Test
    public void servidorForaDoArMostraErroSemQuebrar() {
        // With the server stopped the request fails, and the screen must show internetNOK rather
        // than crash.
        servidor.parar();
        assertNull(enviar(abrir(), "ana@exemplo.com"));
        assertEquals(app.getString(R.string.internetNOK), mensagemAviso());
    }

    @Test
    public void campoVazioNaoEnvia() {
        EsqueceuSenhaActivity a = abrir();
        // The field is left empty. Validation runs before any request, so the warning appears at
        // once and no activity starts.
        a.findViewById(R.id.btnEnviarEmail).performClick();
        assertEquals(app.getString(R.string.emailObrigatorios), mensagemAviso());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void voltarVaiAoLoginEFaleConoscoAbreSobre() {
        EsqueceuSenhaActivity a = abrir();
        // Back needs both a down and an up event to count as a key press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btnBackHeader).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.layFaleConosco).performClick();
        Intent sobre = shadowOf(a).getNextStartedActivity();
        assertEquals(SobrePassageiroActivity.class.getName(), sobre.getComponent().getClassName());
        assertTrue(sobre.getBooleanExtra("br.com.gartetix.passenger.drivermachine", false));
        // None of the three actions, back included, may finish this screen.
        assertFalse(a.isFinishing());
    }
}
