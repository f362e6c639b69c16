/*
 * Request-filter screen: it loads the client setup and the saved filter values, then lists the
 * client's filters through FiltrosAdapter. On save, each check state is written back to
 * FiltrosSolicitacaoSetupObj by filter identifier, and the observation text is stored in
 * NovaSolicitacaoSetupObj when it is shown. The observation field appears only when the launching
 * intent sets INTENT_MOSTRAR_OBSERVACAO. When the client has no filter array, a bottom sheet warns
 * the user and closes the screen when it is dismissed. The header button and the back key both
 * leave through back().
 */
package br.com.gartetix.passenger.drivermachine.passageiro;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.gartetix.passenger.drivermachine.BaseFragmentActivity;
import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.json.EstimativasCategoriasObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.FiltrosSolicitacaoSetupObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.NovaSolicitacaoSetupObj;
import br.com.gartetix.passenger.drivermachine.passageiro.adapter.FiltrosAdapter;
import br.com.gartetix.passenger.drivermachine.util.ModalBottomSheet;
import br.com.gartetix.passenger.drivermachine.util.StyleUtil;
import br.com.gartetix.passenger.drivermachine.util.Util;

public class FiltrosActivity extends BaseFragmentActivity {

    private FiltrosAdapter adapter;
    private ClienteSetupObj clienteObj;
    private FiltrosSolicitacaoSetupObj filtrosSetup;

    /**
     * Intent extra key; when the extra is true, the observation field is shown and saved.
     */
    public static String INTENT_MOSTRAR_OBSERVACAO = "INTENT_MOSTRAR_OBSERVACAO";

    boolean mostrarObservacao = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.filtros_dialog);

        inicializarView();
    }

    private void inicializarView() {
        clienteObj = ClienteSetupObj.carregar(this);
        // Saved values are loaded against the client's current filter list.
        filtrosSetup = FiltrosSolicitacaoSetupObj.carregar(this, clienteObj.getFiltros_solicitacao());

        final ListView listView = findViewById(R.id.listFiltros);
        TextView header = findViewById(R.id.txtHeader);
        header.setText(getResources().getString(R.string.filtroLabel));

        final Button back = findViewById(R.id.btnBackHeader);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        final EditText edtObservacao = findViewById(R.id.edtObservacao);
        final NovaSolicitacaoSetupObj novaSetupObj = NovaSolicitacaoSetupObj.carregar(this);

        mostrarObservacao = getIntent().getBooleanExtra(INTENT_MOSTRAR_OBSERVACAO, false);
        if (mostrarObservacao) {
            edtObservacao.setVisibility(View.VISIBLE);
            edtObservacao.setHint(clienteObj.getLegendaObservacao());
            edtObservacao.setText(novaSetupObj.getObservacao());
        } else {
            edtObservacao.setVisibility(View.GONE);
        }

        Button btnSave = findViewById(R.id.btnSalvarFiltros);
        StyleUtil.drawThemeColoredButton(this, btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check array is indexed in parallel with the client's filter array, which is
                // the same array the adapter was built from. For example, filters [A, B] with
                // checks [true, false] give setValue(A's id, true) and setValue(B's id, false).
                Boolean[] values = adapter.getCheckArray();
                EstimativasCategoriasObj.FiltroSolicitacao[] filtros = clienteObj.getFiltros_solicitacao();
                for (int i = 0; i < filtros.length; i++) {
                    String id = filtros[i].getStringIdentifier();
                    filtrosSetup.setValue(id, values[i]);
                }

                Intent i = getIntent();
                boolean mostrarObservacao = i.getBooleanExtra(INTENT_MOSTRAR_OBSERVACAO, false);
                if (mostrarObservacao) {
                    // The observation is trimmed before it is stored; when the field is hidden,
                    // the saved observation is left unchanged.
                    novaSetupObj.setObservacao(edtObservacao.getText().toString().trim());
                }

                back();
            }
        });


        EstimativasCategoriasObj.FiltroSolicitacao[] filtros = clienteObj.getFiltros_solicitacao();
        // Returning here leaves the adapter unset and the list empty; the bottom sheet's dismiss
        // closes the screen.
        if (filtros == null) {
            ModalBottomSheet.show(this,
                    getString(R.string.aviso),
                    getString(R.string.erroObterFiltros),
                    false,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
            return;
        }

        adapter = new FiltrosAdapter(this, filtros);
        listView.setAdapter(adapter);

        btnSave.setTypeface(Util.getCustomFontBold(this));

        TextView empty = findViewById(R.id.empty_view);
        empty.setTypeface(Util.getCustomFontNextHeavy(this));
        // With no filters and no observation, the list and the save button are hidden and the
        // empty message is shown. With the observation field, the list goes INVISIBLE so it keeps
        // its space, and save stays available for the text.
        if (adapter.getCount() == 0) {
            if (!mostrarObservacao) {
                listView.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
                btnSave.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back runs when a tracked, uncancelled back press is released; the key-down was consumed
        // above.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            back();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Closes without setting a result and fades out over an unmoving background.
     */
    public void back() {
        finish();
        overridePendingTransition(R.anim.anim_no_slide, R.anim.anim_fade_out);
    }
}
