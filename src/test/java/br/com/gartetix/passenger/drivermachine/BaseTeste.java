/*
 * Robolectric base for the app's tests. Before each test it starts ServidorApp, writes its port
 * into the url_servidor preference, and stores an FCM token. It also grants fine location, so
 * screens find a ready state. After each test the server stops. esperar pumps the paused main
 * looper until a condition holds, and mensagemAviso reads the text of the latest ModalBottomSheet.
 */
package br.com.gartetix.passenger.drivermachine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import br.com.gartetix.passenger.drivermachine.obj.shared.BaseSharedObj;
import br.com.gartetix.passenger.drivermachine.servico.core.ServicoCore;
import servidor.ServidorApp;

/**
 * Base dos testes: o servidor substituto em processo, numa porta livre, com a preferência url_servidor apontando para ele,
 * e o que as telas anteriores teriam guardado.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseTeste {

    /**
     * Single-quoted JSON, turned into real JSON by guardar or by the subclasses' own parsing. It
     * has two payment types, D with an icon and CC with discounts 10 and 20, and four categories.
     */
    protected static final String CLIENTE = "{'clienteID':'10','nome':'Ana','email':'ana@exemplo.com','telefone':'11999990000',"
            + "'legendaObservacao':'Observação para o motorista','tipoPagamentoDefault':'D','permitidoAgendarCorrida':true,"
            + "'exibir_estimativa_corrida':true,'filtros_solicitacao':[{'identificador':'aceita_animais','nome':'Aceita animais'},"
            + "{'identificador':'porta_malas','nome':'Porta-malas grande'}],"
            + "'categorias':[{'id':'1','nome':'Comum'},{'id':'2','nome':'Executivo'},{'id':'3','nome':'Moto'},{'id':'4','nome':'Van'}],"
            + "'tiposPagamento':[{'tipo':'D','nome':'Dinheiro','urlIcone':'file:///nada/d.png'},{'tipo':'CC','nome':'Cartão de crédito','descontos':[10,20]}]}";
    protected static final String ORIGEM = "{'lat':-23.5505,'lng':-46.6333,'endereco':'Praça da Sé, 1','logradouro':'Praça da Sé','numero':'1',"
            + "'bairro':'Sé','cidade':'São Paulo','uf':'SP'}";
    protected static final String PARADA = "{'lat':-23.5614,'lng':-46.6559,'endereco':'Av. Paulista, 1000','logradouro':'Av. Paulista'}";
    protected static final String DESTINO = "{'lat':-23.5874,'lng':-46.6576,'endereco':'Parque Ibirapuera','logradouro':'Av. Pedro Álvares Cabral'}";
    /**
     * Origin plus a stop and a destination in listaParadas; the last entry is the destination.
     */
    protected static final String NOVA = "{'enderecoOrigem':" + ORIGEM + ",'listaParadas':[" + PARADA + "," + DESTINO + "]}";

    /**
     * The Robolectric application, whose preferences every helper here writes to.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServidorApp servidor;

    @Before
    public void iniciarServidor() throws Exception {
        servidor = new ServidorApp();
        // The value iniciar returns is used as the port, so the server must be up before the
        // preference is written.
        apontarPara(servidor.iniciar(0));
        guardar("FcmConfigObj", "{'token':'token-fcm'}");
        // Lets location permission checks in screens pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void pararServidor() {
        // Stopped after every test, so each test starts its own server.
        servidor.parar();
    }

    protected void apontarPara(int porta) {
        // commit writes synchronously, so the URL is in place before any activity built afterwards
        // reads it.
        BaseSharedObj.getPreferencias(app).edit().putString(ServicoCore.PREF_URL_SERVIDOR, "http://127.0.0.1:" + porta + "/").commit();
    }

    /** Guarda um objeto de obj.shared como uma tela anterior o teria guardado. */
    protected void guardar(String classe, String json) {
        // Every apostrophe becomes a double quote, so fixture values cannot contain apostrophes.
        BaseSharedObj.getPreferencias(app).edit().putString(classe, json.replace('\'', '"')).commit();
    }

    /** Roda a fila principal até a condição valer (as respostas do servidor chegam de outra thread). */
    protected static void esperar(BooleanSupplier condicao) {
        // Gives the condition a 10-second deadline.
        long fim = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs everything posted to the main looper, such as handler callbacks, before each
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            // Fails the test only after the deadline; the condition is checked first on each pass.
            assertTrue("condição não ocorreu a tempo", System.currentTimeMillis() < fim);
            try {
                // Short pause so background threads can make progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Mensagem do último aviso (ModalBottomSheet) mostrado, ou null. */
    protected static String mensagemAviso() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, it was dismissed, or its layout has no txtMensagem.
        TextView txt = d == null || !d.isShowing() ? null : d.findViewById(R.id.txtMensagem);
        return txt == null ? null : txt.getText().toString();
    }
}
