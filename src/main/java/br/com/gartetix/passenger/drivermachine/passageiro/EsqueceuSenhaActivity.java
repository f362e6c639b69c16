/*
 * Password-recovery screen: it collects an email, checks that it is not empty, and sends it with
 * the stored FCM token through EsqueciSenhaService. On success it opens
 * PassosFullScreenModalActivity for a result. The modal's positive action returns to login and its
 * negative action sends the email again. The views are wired in onResume on every resume, and
 * onPause removes the text watcher and the layout listener, so repeated resumes do not stack
 * duplicate listeners. The header back button and the back key both start LoginActivity with
 * CLEAR_TOP instead of calling finish.
 */
package br.com.gartetix.passenger.drivermachine.passageiro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.gartetix.passenger.drivermachine.BaseFragmentActivity;
import br.com.gartetix.passenger.drivermachine.LoginActivity;
import br.com.gartetix.passenger.drivermachine.PassosFullScreenModalActivity;
import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.PassosModalObj;
import br.com.gartetix.passenger.drivermachine.obj.json.EsqueciSenhaObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.FcmConfigObj;
import br.com.gartetix.passenger.drivermachine.servico.EsqueciSenhaService;
import br.com.gartetix.passenger.drivermachine.servico.core.ICallback;
import br.com.gartetix.passenger.drivermachine.util.StyleUtil;
import br.com.gartetix.passenger.drivermachine.util.Util;
import br.com.util.CustomTextWatcher;

import java.io.Serializable;

public class EsqueceuSenhaActivity extends BaseFragmentActivity {

    public static final String DEFINIR_NOVA_SENHA = "DEFINIR_NOVA_SENHA";
    /**
     * Used as the request code for the steps modal in startActivityForResult and matched in
     * onActivityResult.
     */
    public static final int PASSOS_FULL_SCREEN_ACTIVITY_RESULT_CODE = 1;

    private LinearLayout layFaleConosco;
    private ScrollView layScrollEsqueceuSenha;
    private Button btnBackHeader, enviar;
    private EditText edtEmail;
    private Handler handler;
    private EsqueciSenhaService serviceEsqueciSenha;
    private ClienteSetupObj cliObj;
    private CustomTextWatcher emailWatcher;
    private ViewTreeObserver.OnGlobalLayoutListener tecladoListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.esqueceusenha);
        // Created in onCreate on the main thread, so Runnables posted from the service callback
        // run on that thread and can touch views safely.
        handler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Wiring runs on every resume because onPause removes the email watcher and the keyboard
        // listener that this call adds.
        inicializarView();
    }

    private void inicializarView() {
        layScrollEsqueceuSenha = findViewById(R.id.layScrollEsqueceuSenha);

        // The result may be null, and the email prefill below checks for that before using it.
        cliObj = ClienteSetupObj.carregar(this);

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(R.string.definir_nova_senha_titulo);
        txtHeader.setTextSize(15);

        layFaleConosco = findViewById(R.id.layFaleConosco);

        btnBackHeader = findViewById(R.id.btnBackHeader);
        btnBackHeader.setVisibility(View.VISIBLE);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        enviar = findViewById(R.id.btnEnviarEmail);
        StyleUtil.drawThemeColoredButton(this, enviar);
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarEmail();
            }
        });

        edtEmail = findViewById(R.id.edtEmail);
        emailWatcher = new CustomTextWatcher(edtEmail, Util.getCustomFontNextHeavy(this), Util.getCustomFontMedium(this));
        edtEmail.addTextChangedListener(emailWatcher);

        // Prefills the saved email, trimmed, only when one exists; otherwise the field keeps its
        // layout default.
        if (cliObj != null && !Util.ehVazio(cliObj.getEmail())) {
            edtEmail.setText(cliObj.getEmail().trim());
        }

        txtHeader.setTypeface(Util.getCustomFontNextCondensedHeavy(this));
        edtEmail.setTypeface(Util.getCustomFontMedium(this));
        enviar.setTypeface(Util.getCustomFontBold(this));

        layFaleConosco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sobrePassageiroIntent = new Intent(EsqueceuSenhaActivity.this, SobrePassageiroActivity.class);
                sobrePassageiroIntent.putExtra("br.com.gartetix.passenger.drivermachine", true);
                startActivity(sobrePassageiroIntent);
                overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
            }
        });

        //TRATAMENTO DO TECLADO X TELA
        final View activityRootView = findViewById(R.id.layContainerEsqueceuSenha);
        // Fires on every layout pass, including when the soft keyboard opens or closes.
        tecladoListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The difference between the window root height and the container height
                // approximates the space taken by the keyboard. For example, with a 2000 px root,
                // a 1200 px container and density 2.0, the difference is 800 and the threshold is
                // 400, so the scroll view jumps to its bottom to keep the field and the button
                // visible.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > (200 * metrics.density)) { // if more than 200 dp, its probably a keyboard...
                    layScrollEsqueceuSenha.scrollTo(0, layScrollEsqueceuSenha.getBottom());
                }
            }
        };
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(tecladoListener);
    }

    /**
     * Chama o serviço de recuperação de senha usando o email digitado junto com o FCM TOKEN registrado no dispositivo.
     * Se a requisição funcionar, apresenta o modal informando que o email foi enviado.
     * Se a requisição não funcionar, mostra a mensagem de erro ao cliente.
     */
    protected void chamarServicoRecuperacaoSenha() {
        // A new service is built on each send, and it is kept in a field so onPause can hide its
        // progress indicator.
        serviceEsqueciSenha = new EsqueciSenhaService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean exibirMsgErro = true;
                        // A non-null response is cast to EsqueciSenhaObj. Success opens the modal
                        // and suppresses the error. A failure with an empty message shows nothing.
                        if (resposta != null && ((EsqueciSenhaObj) resposta).isSuccess()) {
                            exibirMsgErro = false;
                            apresentarModalEmailEnviado();
                        }
                        if (exibirMsgErro && !Util.ehVazio(msgErro)) {
                            Util.showMessageAviso(EsqueceuSenhaActivity.this, msgErro);
                        }
                    }
                });
            }
        });

        FcmConfigObj obj = FcmConfigObj.carregar(this);

        // The FCM token goes in user_id and the trimmed email goes in login.
        EsqueciSenhaObj esqueciSenhaObj = new EsqueciSenhaObj();
        esqueciSenhaObj.setUser_id(obj.getToken());
        esqueciSenhaObj.setLogin(edtEmail.getText().toString().trim());
        serviceEsqueciSenha.enviar(esqueciSenhaObj);
    }

    @Override
    public void onPause() {
        super.onPause();
        // inicializarView adds the email watcher and the keyboard listener again on resume.
        edtEmail.removeTextChangedListener(emailWatcher);
        // The layout listener is removed from the same container's observer and must be the same
        // instance that was added.
        findViewById(R.id.layContainerEsqueceuSenha).getViewTreeObserver().removeOnGlobalLayoutListener(tecladoListener);
        // Stays null until the first send, so there may be no progress indicator to hide.
        if (serviceEsqueciSenha != null) {
            serviceEsqueciSenha.hideProgress();
        }
    }

    /**
     * Only emptiness of the raw text is checked here; the email format is not validated before
     * sending.
     */
    protected boolean validarEmail() {
        if (Util.ehVazio(edtEmail.getText().toString())) {
            Util.showMessageAviso(this, R.string.emailObrigatorios);
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the press on key-down and tracking it makes the navigation happen once, on
        // release, in onKeyUp; repeated key-downs fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The action runs only for a tracked release that was not cancelled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            goBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void goBack() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP: if LoginActivity is already in the back stack, the activities above it,
        // including this one, are removed instead of a new instance being stacked on top.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(loginIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PASSOS_FULL_SCREEN_ACTIVITY_RESULT_CODE:
                if (data != null) {
                    // The modal reports which of its two buttons was pressed. Positive ("troquei
                    // senha") goes back to login. Negative ("reenviar email") re-validates and
                    // calls the service again with the current field text. With neither flag set,
                    // nothing happens.
                    Boolean pressionouAcaoPositiva = data.getBooleanExtra("PRESSIONOU_ACAO_POSITIVA", false);
                    Boolean pressionouAcaoNegativa = data.getBooleanExtra("PRESSIONOU_ACAO_NEGATIVA", false);
                    if (pressionouAcaoPositiva) {
                        goBack();
                    } else if (pressionouAcaoNegativa) {
                        enviarEmail();
                    }
                }
                break;
        }
    }


    private void enviarEmail() {
        // Stops before any network call when the field is empty; validarEmail has already shown
        // the warning.
        if (!validarEmail()) return;

        chamarServicoRecuperacaoSenha();
    }

    private void apresentarModalEmailEnviado() {
        PassosModalObj param = new PassosModalObj();
        param.setAcaoPositivaTitulo(getResources().getString(R.string.troquei_senha));
        param.setAcaoNegativaTitulo(getResources().getString(R.string.reenviar_email));
        param.setTitulo(getResources().getString(R.string.email_enviado));
        // Only the first of the three steps carries secondary text; the other two pass null.
        param.addPasso(getResources().getString(R.string.verifique_caixa_entrada), getResources().getString(R.string.verifique_caixa_spam));
        param.addPasso(getResources().getString(R.string.siga_instrucoes_nova_senha), null);
        param.addPasso(getResources().getString(R.string.tentar_nova_senha), null);

        final Intent passosFullScreen = new Intent(this, PassosFullScreenModalActivity.class);
        passosFullScreen.putExtra("DADOS_ALIMENTAR_TELA", param);
        startActivityForResult(passosFullScreen, PASSOS_FULL_SCREEN_ACTIVITY_RESULT_CODE);
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
    }
}
