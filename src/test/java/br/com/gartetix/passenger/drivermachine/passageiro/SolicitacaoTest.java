/*
 * Robolectric tests of the ride request made from EstimativasCategoriasActivity, run against a
 * local HTTP proxy that sits between the app and the test server held in servidor. Before each
 * test the proxy starts on a free port and the app is pointed at it. The proxy forwards each
 * request, records its body per path in enviados, and can drop a response or trim the category
 * list. Tests store a client and a new request in preferences, open the activity, wait until
 * prices show and press confirm. They then check the started activity, the stored objects, the
 * bodies sent or the warning dialog's text, and the proxy is stopped after each test.
 */
package br.com.gartetix.passenger.drivermachine.passageiro;

import static br.com.gartetix.passenger.drivermachine.passageiro.EstimativasCategoriasActivityTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import br.com.gartetix.passenger.drivermachine.BaseTeste;
import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.shared.BaseSharedObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.FiltrosSolicitacaoSetupObj;
import br.com.gartetix.passenger.drivermachine.servico.core.ServicoCore;

public class SolicitacaoTest extends BaseTeste {

    /**
     * The proxy the app talks to. Its handler runs on the HTTP server's own thread, which is why
     * the maps it writes are concurrent and why servidor is read again on every request.
     */
    private HttpServer intermediario;
    /** Último corpo enviado por caminho. */
    private final Map<String, String> enviados = new ConcurrentHashMap<>();
    /** Caminhos cuja próxima resposta se perde: true depois de o servidor tratar o pedido, false antes. */
    private final Map<String, Boolean> perder = new ConcurrentHashMap<>();
    /**
     * When set, the estimate response keeps fewer categories. The handler reads it, so it must be
     * set before the activity is opened.
     */
    private boolean umaCategoria;

    @Before
    public void iniciarIntermediario() throws Exception {
        // Port 0 lets the system pick a free port, which is read back later for the app; backlog 0
        // takes the system default.
        intermediario = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        intermediario.createContext("/", t -> {
            // Drops the leading slash, so a request to /solicitarTaxi is keyed as solicitarTaxi in
            // enviados and perder.
            String caminho = t.getRequestURI().getPath().substring(1);
            String corpo = new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Recorded before any drop is applied, so a lost request still shows up in enviados.
            enviados.put(caminho, corpo);
            // remove makes each drop apply to one request only. With false the test server never
            // sees the request; with true it handles the request and its answer is thrown away. In
            // both cases the exchange is closed without a status line.
            Boolean tratar = perder.remove(caminho);
            String r = Boolean.FALSE.equals(tratar) ? null : servidor.responder(caminho, corpo);
            if (tratar != null) {
                t.close();
                return;
            }
            // Runs only for answers that are passed on; r is never null here, because the false
            // case has already returned.
            if (umaCategoria && caminho.equals("estimativasCategorias")) {
                JsonObject o = JsonParser.parseString(r).getAsJsonObject();
                // Clears indices 1 to 3 of response.categorias, so with four categories only the
                // first stays.
                o.getAsJsonObject("response").getAsJsonArray("categorias").asList().subList(1, 4).clear();
                r = o.toString();
            }
            byte[] b = r.getBytes(StandardCharsets.UTF_8);
            // A positive length is sent as a fixed Content-Length, so it must be the UTF-8 byte
            // count and not the character count.
            t.sendResponseHeaders(200, b.length);
            t.getResponseBody().write(b);
            t.close();
        });
        intermediario.start();
        // Hands the port the system bound at create to apontarPara.
        apontarPara(intermediario.getAddress().getPort());
    }

    @After
    public void pararIntermediario() {
        intermediario.stop(0);
    }

    /**
     * Stores the client JSON and NOVA under their class names so they are in place when setup runs
     * the lifecycle. Returns only once the map controller exists and the first category row shows
     * a price, so the estimate has arrived before a test presses confirm.
     */
    private EstimativasCategoriasActivity abrir(String cliente) {
        guardar("ClienteSetupObj", cliente);
        guardar("NovaSolicitacaoSetupObj", NOVA);
        EstimativasCategoriasActivity a = Robolectric.buildActivity(EstimativasCategoriasActivity.class,
                new Intent(app, EstimativasCategoriasActivity.class)).setup().get();
        esperar(() -> a.hasGoogleMapController() && ((RecyclerView) a.findViewById(R.id.recyclerCategorias)).getChildCount() > 0
                && !EstimativasCategoriasActivityTest.textoLinha(a, 0, R.id.txtValorCategoria).isEmpty());
        return a;
    }

    private static void confirmar(EstimativasCategoriasActivity a) {
        a.findViewById(R.id.btnConfirmar).performClick();
        // Confirm ends either by starting another activity or by showing a warning dialog. The
        // wait covers both cases and leaves the caller to check which one happened.
        esperar(() -> shadowOf(a).peekNextStartedActivity() != null || mensagemAviso() != null);
    }

    private static void telaPrincipal(EstimativasCategoriasActivity a) {
        // getNextStartedActivity takes the intent off the queue, so each start can be checked only
        // once. The mask checks that CLEAR_TOP is among the intent's flags.
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(MainPassageiroActivity.class.getName(), it.getComponent().getClassName());
        assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private String guardado(String classe) {
        // Gives an empty string when nothing is stored under that class name.
        return BaseSharedObj.getPreferencias(app).getString(classe, "");
    }

    /**
     * Wraps the checked exception so the read can sit inside an esperar lambda.
     */
    private static Object campo(java.lang.reflect.Field f, Object alvo) {
        try {
            return f.get(alvo);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void definir(Object alvo, String campo, Object valor) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass. setAccessible lets private fields be written.
        java.lang.reflect.Field f = alvo.getClass().getDeclaredField(campo);
        f.setAccessible(true);
        f.set(alvo, valor);
    }

    @Test
    public void pedidoAceitoGuardaTudoEAbreAPrincipal() {
        EstimativasCategoriasActivity a = abrir(CLIENTE);
        confirmar(a);
        telaPrincipal(a);
        assertTrue(guardado("SolicitacaoSetupObj").contains("\"status\":\"A\""));
        assertTrue(guardado("SolicitacaoSetupObj").contains("\"clienteID\":\"10\""));
        assertTrue(guardado("ClienteSetupObj").contains("\"categoriaIdUltimaSolicitacao\":1"));
        assertTrue(guardado("ClienteHistoricoObj").contains("Praça da Sé, 1"));
        assertTrue(guardado("ClienteHistoricoObj").contains("Av. Pedro Álvares Cabral"));
        // One accepted request leaves exactly one file in logcorrida.
        assertEquals(1, new File(app.getFilesDir(), "logcorrida").list().length);
        String corpo = enviados.get("solicitarTaxi");
        // The estimated distance is expected as a string and the chosen first category as a
        // number.
        assertTrue(corpo.contains("\"estimativa_km\":\"5.5\"") && corpo.contains("\"categoria_id\":1"));
        assertTrue(corpo.contains("\"paradas\":[{\"lat\":-23.5614"));
    }

    @Test
    public void errosDeValidacaoDoServidor() throws Exception {
        EstimativasCategoriasActivity a = abrir(CLIENTE);
        RecyclerView lista = a.findViewById(R.id.recyclerCategorias);
        // The fourth row's category is answered with no driver nearby. The expected message joins
        // the server text with a fixed string.
        lista.getChildAt(3).performClick();
        confirmar(a);
        assertEquals("Nenhum motorista próximo. " + app.getString(R.string.nao_e_possivel_solicitar) + ".", mensagemAviso());

        ShadowDialog.getLatestDialog().dismiss();
        lista.getChildAt(0).performClick();
        // Setting a filter in the stored filters makes the next request fail with a message asking
        // the user to change the filters.
        FiltrosSolicitacaoSetupObj.carregar(app, null).setValue("porta_malas", true);
        confirmar(a);
        assertTrue(mensagemAviso().endsWith(". " + app.getString(R.string.altere_os_filtros) + "."));

        ShadowDialog.getLatestDialog().dismiss();
        FiltrosSolicitacaoSetupObj.carregar(app, null).setValue("porta_malas", false);
        // An unknown client id makes the server reject the request.
        definir(ClienteSetupObj.carregar(app), "clienteID", "99");
        confirmar(a);
        assertEquals("Cliente não encontrado.", mensagemAviso());

        ShadowDialog.getLatestDialog().dismiss();
        definir(ClienteSetupObj.carregar(app), "clienteID", "10");
        // A fresh server does not know the earlier estimate, so the request gets 'Estimativa não
        // encontrada'. The proxy reads servidor on each request, so it uses the new server at
        // once.
        servidor.parar();
        servidor = new servidor.ServidorApp();
        servidor.iniciar(0);
        // Cleared so that the wait below sees only an estimate requested after this error.
        enviados.remove("estimativasCategorias");
        confirmar(a);
        assertEquals("Estimativa não encontrada.", mensagemAviso());
        ShadowDialog.getLatestDialog().dismiss();
        java.lang.reflect.Field f = EstimativasCategoriasActivity.class.getDeclaredField("service");
        f.setAccessible(true);
        // Waits until the activity has asked for a new estimate and its private service has
        // stopped. The next confirm then uses an estimate the new server knows.
        esperar(() -> enviados.containsKey("estimativasCategorias") && !((ServicoCore) campo(f, a)).isRunning());
        confirmar(a);
        telaPrincipal(a);
    }

    @Test
    public void descontoEscolhidoNoDialogo() {
        // A payment type with discounts makes confirm open a discount dialog first instead of
        // sending the request.
        guardar("FormaPagamentoSetupObj", "{'tipoPagamento':{'tipo':'CC','nome':'Cartão de crédito','descontos':[10,20]}}");
        EstimativasCategoriasActivity a = abrir(CLIENTE);
        a.findViewById(R.id.btnConfirmar).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnCancelar).performClick();
        // Idling the main looper for a second lets the dismissal take effect before isShowing is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(d.isShowing());

        a.findViewById(R.id.btnConfirmar).performClick();
        d = ShadowDialog.getLatestDialog();
        Button ok = d.findViewById(R.id.btnOK);
        // OK stays disabled until a discount row is picked.
        assertFalse(ok.isEnabled());
        ListView lista = d.findViewById(R.id.list);
        // Row 0 is the no-discount row and shows the estimate 21.5 formatted to two decimals, R$
        // 21.50.
        assertEquals(app.getString(R.string.semDesconto) + String.format(" · R$ %.2f", 21.5f),
                ((TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.txtDesconto)).getText().toString());
        // Picks row 1, the 10 percent discount.
        lista.performItemClick(lista.getAdapter().getView(1, null, lista), 1, 1);
        assertTrue(ok.isEnabled());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        esperar(() -> shadowOf(a).peekNextStartedActivity() != null);
        telaPrincipal(a);
        assertTrue(enviados.get("solicitarTaxi").contains("\"percDesconto\":10.0"));
        // The value sent is the estimate with the discount applied: 21.5 times 0.9, computed in
        // float and formatted with %s the same way the test builds it.
        assertTrue(enviados.get("solicitarTaxi").contains(String.format("\"estimativa_valor\":\"%s\"", 21.5f * 0.9f)));
    }

    @Test
    public void cartaoDoAppSemCartaoNaoEnvia() {
        // Switches the default payment to the app card and replaces the whole payment type list
        // with that one type. The regex only matches if tiposPagamento is the last member of
        // CLIENTE and closes the object.
        EstimativasCategoriasActivity a = abrir(CLIENTE.replace("'tipoPagamentoDefault':'D'", "'tipoPagamentoDefault':'CA'")
                .replaceAll("'tiposPagamento':\\[.*\\]\\}$", "'tiposPagamento':[{'tipo':'CA','nome':'Cartão no app'}]}"));
        // Checked right after the click, without confirmar's wait, because the refusal comes
        // before any request and solicitarTaxi is never sent.
        a.findViewById(R.id.btnConfirmar).performClick();
        assertEquals(app.getString(R.string.cartaoAppInvalido), mensagemAviso());
        assertNull(enviados.get("solicitarTaxi"));
    }

    /**
     * Opens the scheduling panel, sets the picker to the given time and confirms it. A confirmed
     * time makes the activity request a new estimate, and clearing the old record first lets the
     * wait detect that request.
     */
    private void agendar(EstimativasCategoriasActivity a, long quando) {
        a.findViewById(R.id.txtAgendar).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.clAgendamento).getVisibility());
        enviados.remove("estimativasCategorias");
        ((SingleDateAndTimePicker) a.findViewById(R.id.pickerAgendamento)).setDefaultDate(new Date(quando));
        a.findViewById(R.id.btnConfirmarAgendamento).performClick();
        esperar(() -> enviados.containsKey("estimativasCategorias"));
    }

    @Test
    public void agendamentoParaAmanhaConfirmaEVaiAPrincipal() {
        EstimativasCategoriasActivity a = abrir(CLIENTE);
        // 86400000 ms is 24 hours ahead.
        agendar(a, System.currentTimeMillis() + 86400000L);
        // A scheduled time adds a hora member to the estimate request.
        assertTrue(enviados.get("estimativasCategorias").contains("\"hora\":"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtDataHoraAgendamento).getVisibility());
        confirmar(a);
        assertEquals(app.getString(R.string.agendamentoConfirmadoTitulo),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtTitulo)).getText().toString());
        // A scheduled ride first shows a confirmation dialog and starts nothing. The main screen
        // opens only after the dialog is dismissed and the looper runs.
        assertNull(shadowOf(a).peekNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        telaPrincipal(a);
    }

    @Test
    public void agendamentoNoPassadoOuAgoraRemoveAData() {
        EstimativasCategoriasActivity a = abrir(CLIENTE);
        // 3600000 ms is one hour in the past. The activity rejects that time and then asks for an
        // estimate with no time.
        agendar(a, System.currentTimeMillis() - 3600000L);
        assertEquals(app.getString(R.string.dataAgendamentoInvalida), mensagemAviso());
        assertEquals(View.GONE, a.findViewById(R.id.clAgendamento).getVisibility());
        assertFalse(enviados.get("estimativasCategorias").contains("\"hora\":"));

        ShadowDialog.getLatestDialog().dismiss();
        agendar(a, System.currentTimeMillis() + 86400000L);
        // Choosing now while a time is set asks for confirmation, and accepting it hides the shown
        // date and time.
        a.findViewById(R.id.txtAgora).performClick();
        assertEquals(app.getString(R.string.confirmarCancelamentoAgendamento),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtTitulo)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositivo).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.txtDataHoraAgendamento).getVisibility());
    }

    @Test
    public void agendamentoSemPermissao() throws Exception {
        EstimativasCategoriasActivity a = abrir(CLIENTE);
        agendar(a, System.currentTimeMillis() + 86400000L);
        // Turns scheduling off in the loaded client after a time was set, so confirm refuses and
        // agendarTaxi is never sent.
        definir(ClienteSetupObj.carregar(app), "permitidoAgendarCorrida", false);
        a.findViewById(R.id.btnConfirmar).performClick();
        assertEquals(app.getString(R.string.agendamentoIndisponivel), mensagemAviso());
        assertNull(enviados.get("agendarTaxi"));

        // A second activity opened with the same client shows neither the now/schedule choice nor
        // the scheduling panel.
        EstimativasCategoriasActivity b = abrir(CLIENTE);
        assertEquals(View.GONE, b.findViewById(R.id.clAgoraAgendar).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.clAgendamento).getVisibility());
    }

    @Test
    public void respostaPerdidaConsultaOStatus() throws Exception {
        EstimativasCategoriasActivity a = abrir(CLIENTE);
        // The server handles solicitarTaxi, but its answer never reaches the app.
        perder.put("solicitarTaxi", true);
        confirmar(a);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(MainPassageiroActivity.class.getName(), it.getComponent().getClassName());
        // EXTRA_INTENT is read as a boolean. It is true after a lost answer that the server had
        // handled, and the request activity finishes.
        assertTrue(it.getBooleanExtra(Intent.EXTRA_INTENT, false));
        assertTrue(a.isFinishing());

        EstimativasCategoriasActivity b = abrir(CLIENTE);
        definir(ClienteSetupObj.carregar(app), "clienteID", "11");
        // This time the request never reaches the test server. The main screen still opens, but
        // with the flag false.
        perder.put("solicitarTaxi", false);
        confirmar(b);
        it = shadowOf(b).getNextStartedActivity();
        assertFalse(it.getBooleanExtra(Intent.EXTRA_INTENT, false));
        assertNotNull(guardado("SolicitacaoSetupObj"));
    }

    @Test
    public void camposDeEstimativaECategoriaSoQuandoConhecidos() {
        // Set before opening, so the estimate already comes back trimmed. With the estimate
        // display off, the request must carry neither an estimate value nor a category id.
        umaCategoria = true;
        confirmar(abrir(CLIENTE.replace("'exibir_estimativa_corrida':true", "'exibir_estimativa_corrida':false")));
        assertFalse(enviados.get("solicitarTaxi").contains("estimativa_valor"));
        assertFalse(enviados.get("solicitarTaxi").contains("categoria_id"));
    }
}
