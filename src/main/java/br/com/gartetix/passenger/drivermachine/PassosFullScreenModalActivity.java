/*
 * Full-screen screen that shows a title, a numbered list of steps and two buttons, all taken from
 * a PassosModalObj passed in the intent. Either button ends the activity with RESULT_OK and a
 * result intent whose only extra is a true boolean under the key of the pressed action, so the
 * caller tells the choice apart by which key is present.
 */
package br.com.gartetix.passenger.drivermachine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.gartetix.passenger.drivermachine.obj.PassosModalObj;

/**
 * Tela cheia com título, passos numerados e dois botões. Devolve PRESSIONOU_ACAO_POSITIVA ou
 * PRESSIONOU_ACAO_NEGATIVA conforme o botão.
 */
public class PassosFullScreenModalActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passos_full_screen_modal);

        // Expects the intent to carry a PassosModalObj under this key; its title, steps and button
        // texts drive the whole layout.
        PassosModalObj dados = (PassosModalObj) getIntent().getSerializableExtra("DADOS_ALIMENTAR_TELA");
        ((TextView) findViewById(R.id.txtTitulo)).setText(dados.getTitulo());

        ViewGroup layPassos = findViewById(R.id.layPassos);
        for (int i = 0; i < dados.getPassos().size(); i++) {
            String[] passo = dados.getPassos().get(i);
            // Inflated without attaching so the item takes layPassos' layout params, then added
            // explicitly below.
            View item = getLayoutInflater().inflate(R.layout.item_passo, layPassos, false);
            ((TextView) item.findViewById(R.id.txtNumeroPasso)).setText(String.valueOf(i + 1));
            ((TextView) item.findViewById(R.id.txtTituloPasso)).setText(passo[0]);
            TextView subtitulo = item.findViewById(R.id.txtSubtituloPasso);
            subtitulo.setText(passo[1]);
            // A null subtitle is hidden with GONE, so it takes no space and the title stands
            // alone.
            subtitulo.setVisibility(passo[1] == null ? View.GONE : View.VISIBLE);
            layPassos.addView(item);
        }

        Button positiva = findViewById(R.id.btnAcaoPositiva);
        positiva.setText(dados.getAcaoPositivaTitulo());
        positiva.setOnClickListener(v -> responder("PRESSIONOU_ACAO_POSITIVA"));
        Button negativa = findViewById(R.id.btnAcaoNegativa);
        negativa.setText(dados.getAcaoNegativaTitulo());
        negativa.setOnClickListener(v -> responder("PRESSIONOU_ACAO_NEGATIVA"));
    }

    private void responder(String acao) {
        // For the positive button the result extras hold PRESSIONOU_ACAO_POSITIVA=true and nothing
        // else; finish closes the screen right after.
        setResult(RESULT_OK, new Intent().putExtra(acao, true));
        finish();
    }
}
