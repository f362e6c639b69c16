/*
 * Robolectric tests for the ride-filters screen. abrir stores an observation and one active filter
 * (porta_malas), then opens the screen with or without the observation field. The tests check that
 * the check boxes list the filters from the stored client with their saved values, that saving
 * writes both filters and the trimmed observation, that back leaves storage unchanged, and what
 * happens when the client has no filter list or an empty one.
 */
package br.com.gartetix.passenger.drivermachine.passageiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import br.com.gartetix.passenger.drivermachine.BaseTeste;
import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.shared.FiltrosSolicitacaoSetupObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.NovaSolicitacaoSetupObj;

public class FiltrosActivityTest extends BaseTeste {

    private FiltrosActivity abrir(boolean observacao) {
        // Stored before the build so the screen reads them on create. Every call overwrites them,
        // so a second abrir starts from the same state.
        guardar("NovaSolicitacaoSetupObj", "{'observacao':'Portão azul'}");
        guardar("FiltrosSolicitacaoSetupObj", "{'filtros':{'porta_malas':true}}");
        Intent it = new Intent(app, FiltrosActivity.class).putExtra(FiltrosActivity.INTENT_MOSTRAR_OBSERVACAO, observacao);
        return Robolectric.buildActivity(FiltrosActivity.class, it).setup().get();
    }

    private CheckBox caixa(FiltrosActivity a, int i) {
        ListView lista = a.findViewById(R.id.listFiltros);
        // A null convertView makes the adapter build a fresh row on every call. The save test
        // relies on checking such a detached row reaching the adapter's data.
        return (CheckBox) lista.getAdapter().getView(i, null, lista);
    }

    @Test
    public void listaOsFiltrosComOValorGuardadoEAObservacao() {
        guardar("ClienteSetupObj", CLIENTE);
        FiltrosActivity a = abrir(true);
        // Filter names and order come from filtros_solicitacao in CLIENTE. Row 0 is aceita_animais
        // and row 1 is porta_malas.
        assertEquals("Aceita animais", caixa(a, 0).getText().toString());
        assertFalse(caixa(a, 0).isChecked());
        assertTrue(caixa(a, 1).isChecked());
        EditText obs = a.findViewById(R.id.edtObservacao);
        assertEquals(View.VISIBLE, obs.getVisibility());
        assertEquals("Observação para o motorista", obs.getHint().toString());
        assertEquals("Portão azul", obs.getText().toString());

        // Without the extra, the observation field is GONE.
        assertEquals(View.GONE, abrir(false).findViewById(R.id.edtObservacao).getVisibility());
    }

    @Test
    public void salvarGuardaFiltrosEObservacao() {
        guardar("ClienteSetupObj", CLIENTE);
        FiltrosActivity a = abrir(true);
        caixa(a, 0).setChecked(true);
        caixa(a, 1).setChecked(false);
        ((EditText) a.findViewById(R.id.edtObservacao)).setText("  Levo um cão  ");
        a.findViewById(R.id.btnSalvarFiltros).performClick();
        assertTrue(a.isFinishing());

        FiltrosSolicitacaoSetupObj filtros = FiltrosSolicitacaoSetupObj.carregar(a, null);
        assertEquals(true, filtros.getFiltrosAtivos().get("aceita_animais"));
        // An unchecked filter is saved as false, not removed from the map.
        assertEquals(false, filtros.getFiltrosAtivos().get("porta_malas"));
        assertEquals("Levo um cão", NovaSolicitacaoSetupObj.carregar(a).getObservacao());
    }

    @Test
    public void voltarNaoMudaNada() {
        guardar("ClienteSetupObj", CLIENTE);
        FiltrosActivity a = abrir(true);
        caixa(a, 0).setChecked(true);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The back key finishes without saving. A second screen is opened to check the header back
        // button too.
        assertTrue(a.isFinishing());
        FiltrosActivity b = abrir(true);
        b.findViewById(R.id.btnBackHeader).performClick();
        assertTrue(b.isFinishing());
        // aceita_animais reads false, not true, so the check made before back was discarded.
        assertEquals(false, FiltrosSolicitacaoSetupObj.carregar(a, null).getFiltrosAtivos().get("aceita_animais"));
        assertEquals("Portão azul", NovaSolicitacaoSetupObj.carregar(a).getObservacao());
    }

    @Test
    public void semFiltrosAvisaEFechaAoDispensar() {
        // A client with no filtros_solicitacao key makes loading fail. The screen shows
        // erroObterFiltros and stays open until the dialog closes.
        guardar("ClienteSetupObj", "{'clienteID':'10'}");
        FiltrosActivity a = abrir(false);
        assertEquals(app.getString(R.string.erroObterFiltros), mensagemAviso());
        assertFalse(a.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        // Finishing happens after the dismissal is handled, so the test waits for it.
        esperar(a::isFinishing);
    }

    @Test
    public void listaVaziaMostraAVistaVazia() {
        guardar("ClienteSetupObj", "{'clienteID':'10','filtros_solicitacao':[]}");
        FiltrosActivity a = abrir(false);
        // With an empty list and no observation, the list and the save button are GONE and the
        // empty view shows.
        assertEquals(View.GONE, a.findViewById(R.id.listFiltros).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnSalvarFiltros).getVisibility());

        FiltrosActivity b = abrir(true);
        // With the observation shown, the list is INVISIBLE instead of GONE and the save button
        // stays visible.
        assertEquals(View.INVISIBLE, b.findViewById(R.id.listFiltros).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.btnSalvarFiltros).getVisibility());
    }
}
