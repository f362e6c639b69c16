/*
 * Robolectric tests for the category estimates screen. They store a client and a ride request,
 * open the screen, and wait until the category list has rows and either the first price or a
 * warning is shown. The tests cover selection and the bottom sheet, the payment method and coupon,
 * the optional-filters counter, error dialogs with a limited number of retries, and back handling.
 * The field controle keeps the same activity instance, so voltarATela can pause and resume it
 * after a test changes stored settings.
 */
package br.com.gartetix.passenger.drivermachine.passageiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import br.com.gartetix.passenger.drivermachine.BaseTeste;
import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.shared.FiltrosSolicitacaoSetupObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.FormaPagamentoSetupObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.NovaSolicitacaoSetupObj;
import br.com.gartetix.passenger.drivermachine.util.BitmapDrawableCache;
import br.com.gartetix.passenger.drivermachine.util.Util;

public class EstimativasCategoriasActivityTest extends BaseTeste {

    /**
     * Shared between abrir and voltarATela. Tests that build the screen themselves assign it
     * directly.
     */
    private ActivityController<EstimativasCategoriasActivity> controle;

    /** Abre a tela com o cliente e a solicitação guardados e espera as estimativas. */
    private EstimativasCategoriasActivity abrir(Intent it) {
        // The request is stored before the build so onCreate reads it. The client is stored by the
        // caller or by the overload without arguments, which lets tests vary it.
        guardar("NovaSolicitacaoSetupObj", NOVA);
        controle = Robolectric.buildActivity(EstimativasCategoriasActivity.class, it.setClass(app, EstimativasCategoriasActivity.class)).setup();
        EstimativasCategoriasActivity a = controle.get();
        RecyclerView lista = a.findViewById(R.id.recyclerCategorias);
        // A failed fetch leaves the price empty, so the warning branch of this condition is what
        // lets error tests get past the wait.
        esperar(() -> lista.getChildCount() > 0 && (mensagemAviso() != null || !textoLinha(a, 0, R.id.txtValorCategoria).isEmpty()));
        return a;
    }

    private EstimativasCategoriasActivity abrir() {
        guardar("ClienteSetupObj", CLIENTE);
        return abrir(new Intent());
    }

    static String textoLinha(EstimativasCategoriasActivity a, int i, int id) {
        RecyclerView lista = a.findViewById(R.id.recyclerCategorias);
        // getChildAt counts attached rows, not adapter positions. After a scroll, index 0 is the
        // first visible row, not necessarily the first category.
        return ((TextView) lista.getChildAt(i).findViewById(id)).getText().toString();
    }

    static String texto(EstimativasCategoriasActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private BottomSheetBehavior<View> folha(EstimativasCategoriasActivity a) {
        return BottomSheetBehavior.from(a.findViewById(R.id.clBottomSheet));
    }

    private void voltarATela() {
        // Pause then resume makes the screen react again to changes made directly in stored
        // settings, such as the coupon or the filters.
        controle.pause().resume();
    }

    @Test
    public void abreListandoAsEstimativas() {
        EstimativasCategoriasActivity a = abrir();
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.recyclerCategorias)).getAdapter().getItemCount());
        assertEquals("Comum", textoLinha(a, 0, R.id.txtNomeCategoria));
        // origem -> parada -> destino: 5,5 km e 11 min no servidor; Comum = 5 + 5,5 * 2 + 11 * 0,5
        assertEquals(String.format("R$ %.2f", 21.5f), textoLinha(a, 0, R.id.txtValorCategoria));
        // The first category starts out selected.
        assertTrue(((RecyclerView) a.findViewById(R.id.recyclerCategorias)).getChildAt(0).isSelected());
        assertEquals(app.getString(R.string.confirmarCategoria, "Comum"), texto(a, R.id.btnConfirmar));
    }

    @Test
    public void tocarOutraCategoriaSelecionaEAFolhaExpandidaSobeASelecao() {
        EstimativasCategoriasActivity a = abrir();
        RecyclerView lista = a.findViewById(R.id.recyclerCategorias);
        lista.getChildAt(1).performClick();
        // Idling the main looper lets the work posted by the click run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lista.getChildAt(1).isSelected());
        assertEquals(app.getString(R.string.confirmarCategoria, "Executivo"), texto(a, R.id.btnConfirmar));
        assertTrue(folha(a).isDraggable());

        // With the sheet expanded, tapping the fourth row (Van) must leave it as the first
        // attached row and still selected.
        folha(a).setState(BottomSheetBehavior.STATE_EXPANDED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        lista.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Van", textoLinha(a, 0, R.id.txtNomeCategoria));
        assertTrue(lista.getChildAt(0).isSelected());
        assertEquals(app.getString(R.string.confirmarCategoria, "Van"), texto(a, R.id.btnConfirmar));
    }

    @Test
    public void mostraAFormaDePagamentoEAbreSuaTela() throws Exception {
        File icone = new File(app.getCacheDir(), "icone.png");
        try (FileOutputStream out = new FileOutputStream(icone)) {
            // An 8×8 PNG is written to the cache directory so the card icon URL points to a file
            // that can really be decoded.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String url = url(icone);
        // These are plain text substitutions in CLIENTE: the icon URL, the default payment type
        // set to CA, and a CA entry put first in the payment list. String.replace silently changes
        // nothing if a fragment is missing, so each fragment must match CLIENTE exactly.
        guardar("ClienteSetupObj", CLIENTE.replace("file:///nada/d.png", url).replace("'tipoPagamentoDefault':'D'", "'tipoPagamentoDefault':'CA'")
                .replace("'tiposPagamento':[", "'tiposPagamento':[{'tipo':'CA','nome':'Cartão no app'},"));
        guardar("ClienteCartoesObj", "{'cartoes':[{'id':'c1','ultimos_digitos':'4321','operadora':'Visa','urlIcone':'" + url + "','principal':true}]}");
        EstimativasCategoriasActivity a = abrir(new Intent());
        // The label is the card brand, four middle dots, then the last four digits.
        assertEquals("Visa ···· 4321", texto(a, R.id.txtNomeMetodoPagamento));
        // The icon loads asynchronously into BitmapDrawableCache under the md5 of its URL. The
        // image view is checked only after it is cached.
        esperar(() -> BitmapDrawableCache.getInstance(app).isDrawableEmMemoria(Util.md5(url)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgMetodoPagamento).getVisibility());

        // The coupon is written straight into the stored payment setup. The screen only notices it
        // after voltarATela.
        FormaPagamentoSetupObj.carregar(app).setCupom(new Gson().fromJson("{\"codigo\":\"PROMO10\"}", FormaPagamentoSetupObj.CupomObj.class));
        voltarATela();
        // With a coupon set, the payment label gains the suffix " + " followed by the coupon text.
        assertEquals("Visa ···· 4321 + " + app.getString(R.string.cupom), texto(a, R.id.txtNomeMetodoPagamento));

        a.findViewById(R.id.clMetodoPagamento).performClick();
        assertEquals(PagamentosCategoriasActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static String url(File f) {
        return "file://" + f.getAbsolutePath();
    }

    @Test
    public void cupomNovoOuRemovidoAvisaEBuscaDeNovo() {
        EstimativasCategoriasActivity a = abrir();
        FormaPagamentoSetupObj.carregar(app).setCupom(new Gson().fromJson("{\"codigo\":\"PROMO10\"}", FormaPagamentoSetupObj.CupomObj.class));
        voltarATela();
        assertEquals(View.VISIBLE, a.findViewById(R.id.clAlertaCupom).getVisibility());
        assertEquals(app.getString(R.string.cupomAdicionado), texto(a, R.id.txtAlertTitle));
        // The coupon reaches the server on the new fetch. 19.35 is 21.5 less 10%.
        esperar(() -> textoLinha(a, 0, R.id.txtValorCategoria).equals(String.format("R$ %.2f", 19.35f)));

        FormaPagamentoSetupObj.carregar(app).setCupom(null);
        voltarATela();
        // Removing the coupon reuses the same alert with the "removed" title and triggers a fetch
        // back to the full 21.5.
        assertEquals(app.getString(R.string.cupomExcluido), texto(a, R.id.txtAlertTitle));
        esperar(() -> textoLinha(a, 0, R.id.txtValorCategoria).equals(String.format("R$ %.2f", 21.5f)));
    }

    @Test
    public void opcionaisAbremOsFiltrosEContamAoVoltar() {
        EstimativasCategoriasActivity a = abrir();
        // The counter stays hidden while no option is active.
        assertEquals(View.GONE, a.findViewById(R.id.txtQtdOpcionais).getVisibility());
        a.findViewById(R.id.clOpcionaisHeader).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(FiltrosActivity.class.getName(), it.getComponent().getClassName());
        // The filters screen is asked to show the observation field as well.
        assertTrue(it.getBooleanExtra(FiltrosActivity.INTENT_MOSTRAR_OBSERVACAO, false));

        FiltrosSolicitacaoSetupObj.carregar(app, null).setValue("aceita_animais", true);
        NovaSolicitacaoSetupObj.carregar(app).setObservacao("Portão azul");
        voltarATela();
        // One active filter plus a non-empty observation count as 2, shown in both the header and
        // the lower counter.
        assertEquals("2", texto(a, R.id.txtQtdOpcionais));
        assertEquals("2", texto(a, R.id.txtQtdOpcionaisInferior));
    }

    @Test
    public void falhaListaSemPrecosEOferecePoucasTentativas() {
        // The server does not know client 99 and answers with its own error text.
        guardar("ClienteSetupObj", CLIENTE.replace("'clienteID':'10'", "'clienteID':'99'"));
        EstimativasCategoriasActivity a = abrir(new Intent());
        assertEquals("Cliente não encontrado.", mensagemAviso());
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.recyclerCategorias)).getAdapter().getItemCount());
        // On failure the four categories stay listed, each with an empty price.
        assertEquals("", textoLinha(a, 0, R.id.txtValorCategoria));
        // Each failure offers a retry labelled with the retries left, 2 and then 1, next to "back
        // to home". After two retries, only "back to home" is offered.
        for (int resta = 2; resta >= 1; resta--) {
            Button tentar = ShadowDialog.getLatestDialog().findViewById(R.id.btnPositivo);
            assertEquals(app.getString(R.string.tentarNovamente) + " (" + resta + ")", tentar.getText().toString());
            assertEquals(app.getString(R.string.voltarParaTelaInicial), ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btnNegativo)).getText().toString());
            // The button is captured before the dialog is dismissed. Clicking it afterwards still
            // runs its retry handler.
            ShadowDialog.getLatestDialog().dismiss();
            tentar.performClick();
            esperar(() -> mensagemAviso() != null);
        }
        Button ultimo = ShadowDialog.getLatestDialog().findViewById(R.id.btnPositivo);
        assertEquals(app.getString(R.string.voltarParaTelaInicial), ultimo.getText().toString());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btnNegativo).getVisibility());
        ultimo.performClick();
        // The last dialog's only button finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void servidorForaDoArMostraSemInternet() {
        servidor.parar();
        abrir();
        assertEquals(app.getString(R.string.internetNOK), mensagemAviso());
    }

    @Test
    public void semRedeNadaEnviadoContaComoErroDeConexao() {
        // With no active network, the screen reports internetNOK right after setup, without any
        // wait, so nothing is sent to the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        guardar("ClienteSetupObj", CLIENTE);
        guardar("NovaSolicitacaoSetupObj", NOVA);
        // Built directly rather than through abrir, because abrir would wait for list rows.
        Robolectric.buildActivity(EstimativasCategoriasActivity.class, new Intent(app, EstimativasCategoriasActivity.class)).setup();
        assertEquals(app.getString(R.string.internetNOK), mensagemAviso());
    }

    @Test
    public void dinamicaEValorPendenteSeAlternam() {
        // Client 11, with the origin replaced by the stop's address, makes the server answer with
        // a pending amount of 5 and an active surge notice, which is what the later checks expect.
        guardar("ClienteSetupObj", CLIENTE.replace("'clienteID':'10'", "'clienteID':'11'"));
        guardar("NovaSolicitacaoSetupObj", NOVA.replace(ORIGEM, PARADA));
        controle = Robolectric.buildActivity(EstimativasCategoriasActivity.class, new Intent(app, EstimativasCategoriasActivity.class)).setup();
        EstimativasCategoriasActivity a = controle.get();
        RecyclerView lista = a.findViewById(R.id.recyclerCategorias);
        // More than one row is needed because row 1 is clicked below.
        esperar(() -> lista.getChildCount() > 1);
        TextView pendente = a.findViewById(R.id.txtValorPendente);
        assertEquals(View.VISIBLE, pendente.getVisibility());
        assertEquals(String.format(app.getString(R.string.valorPendenteIncluso), "R$", 5f), pendente.getText().toString());

        lista.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int antes = pendente.getVisibility();
        // After selecting row 1, the pending-amount notice alternates with the surge notice on a
        // timer. 2.1 s of looper time must flip its visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNotEquals(antes, pendente.getVisibility());
        // o aviso de dinâmica sobe para -peek; escondido ficaria sua altura abaixo
        View dinamica = a.findViewById(R.id.txtDinamicaAtiva);
        assertTrue(dinamica.getHeight() > 0);
        // The 1-pixel tolerance absorbs rounding of the peek height.
        assertEquals(-folha(a).getPeekHeight(), dinamica.getTranslationY(), 1f);
    }

    @Test
    public void voltarRecolheAFolhaAntesDeSair() {
        EstimativasCategoriasActivity a = abrir();
        folha(a).setState(BottomSheetBehavior.STATE_EXPANDED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With the sheet expanded, the first back tap only collapses it. The second tap finishes
        // the screen.
        a.findViewById(R.id.btnVoltar).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, folha(a).getState());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btnVoltar).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void solicitacaoNaoAtendidaAvisa() {
        guardar("ClienteSetupObj", CLIENTE);
        // This extra marks a repeated request that no driver accepted. The screen must show the
        // warning and a dialog with the "not answered" title.
        abrir(new Intent().putExtra(ChamarTaxiActivity.EXTRA_SOLICITAR_NAO_ATENDIDA_NOVAMENTE, true));
        assertEquals(app.getString(R.string.nenhum_motorista_aceitou), mensagemAviso());
        assertEquals(app.getString(R.string.solicitacao_nao_atendida),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtTitulo)).getText().toString());
    }
}
