/*
 * Tests rules kept in model and adapter classes. They cover fare lookup by payment type and
 * discount, locale-aware discount text, category rows in EstimativaCategoriaAdapter, merging of
 * filter lists with stored choices, and the destination taken from the stops. Fixtures are
 * single-quoted JSON turned into real JSON before Gson or guardar reads them.
 */
package br.com.gartetix.passenger.drivermachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import br.com.gartetix.passenger.drivermachine.obj.json.CategoriaObj;
import br.com.gartetix.passenger.drivermachine.obj.json.EstimativasCategoriasObj.FiltroSolicitacao;
import br.com.gartetix.passenger.drivermachine.obj.shared.FiltrosSolicitacaoSetupObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.NovaSolicitacaoSetupObj;
import br.com.gartetix.passenger.drivermachine.passageiro.adapter.BaseDataBindingViewHolder;
import br.com.gartetix.passenger.drivermachine.passageiro.adapter.EstimativaCategoriaAdapter;
import br.com.gartetix.passenger.drivermachine.passageiro.adapter.EstimativaCategoriaAdapter.EstimativaCategoriaView;

public class RegrasTest extends BaseTeste {

    /**
     * Comum has D at 0% and CC at 0% and 10%; Moto has no estimates at all, which covers the null
     * and empty-value cases.
     */
    private static final String CATEGORIAS = "[{'id':'1','nome':'Comum','estimativaPagamentos':{'D':[{'valorEstimativa':20,'percDesconto':0}],"
            + "'CC':[{'valorEstimativa':22,'percDesconto':0},{'valorEstimativa':19.8,'percDesconto':10}]}},"
            + "{'id':'2','nome':'Moto'}]";

    private static <T> T json(String json, Class<T> classe) {
        // Same quote swap as guardar, for objects parsed directly instead of stored.
        return new Gson().fromJson(json.replace('\'', '"'), classe);
    }

    @Test
    public void valorEstimadoPorTipoDePagamentoEDesconto() {
        CategoriaObj[] c = json(CATEGORIAS, CategoriaObj[].class);
        // Match on type and discount: D at 0 gives 20, CC at 0 gives 22, CC at 10 gives 19.8.
        assertEquals(20f, c[0].getValorEstimativaPagamento("D", 0f), 0.001f);
        assertEquals(22f, c[0].getValorEstimativaPagamento("CC", 0f), 0.001f);
        assertEquals(19.8f, c[0].getValorEstimativaPagamento("CC", 10f), 0.001f);
        // No D entry has 10%, so null; the same holds below for CC at 15%, the unknown type PIX,
        // and Moto, which has no estimates.
        assertNull(c[0].getValorEstimativaPagamento("D", 10f));
        assertNull(c[0].getValorEstimativaPagamento("CC", 15f));
        assertNull(c[0].getValorEstimativaPagamento("PIX", 0f));
        assertNull(c[1].getValorEstimativaPagamento("CC", 0f));
    }

    @Test
    public void descontoSemCasasDesnecessariasNoIdiomaDoAparelho() {
        CategoriaObj.EstimativaPagamentoObj[] e = json("[{'percDesconto':10},{'percDesconto':33.333}]", CategoriaObj.EstimativaPagamentoObj[].class);
        // Default qualifiers use a dot: 10 shows no decimals, and 33.333 is cut to two places.
        assertEquals("10 33.33", e[0].getDescontoString(app) + " " + e[1].getDescontoString(app));
        RuntimeEnvironment.setQualifiers("pt-rBR");
        // After switching to pt-BR, the same value uses a comma.
        assertEquals("33,33", e[1].getDescontoString(app));
    }

    @Test
    public void linhasDasEstimativasPorCategoria() {
        // The activity only supplies a themed context for the RecyclerView and the adapter.
        LoginActivity tela = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RecyclerView pai = new RecyclerView(tela);
        pai.setLayoutManager(new LinearLayoutManager(tela));
        List<EstimativaCategoriaView> views = new ArrayList<>();
        // Every row asks for the CC estimate.
        for (CategoriaObj c : json(CATEGORIAS, CategoriaObj[].class)) views.add(new EstimativaCategoriaView(c, "CC", null));
        EstimativaCategoriaAdapter adapter = new EstimativaCategoriaAdapter(tela, views, "R$", "2", h -> { });
        // Comum at CC 0% is 22, shown as "R$ 22.00"; Moto has no estimate, so its value text is
        // empty and only the joining space remains.
        String[] esperado = {"Comum R$ 22.00", "Moto "};
        for (int i = 0; i < 2; i++) {
            // Builds and binds each row by hand, the way the RecyclerView would.
            BaseDataBindingViewHolder vh = adapter.onCreateViewHolder(pai, adapter.getItemViewType(i));
            adapter.onBindViewHolder(vh, i);
            assertEquals(esperado[i], ((TextView) vh.itemView.findViewById(R.id.txtNomeCategoria)).getText() + " "
                    + ((TextView) vh.itemView.findViewById(R.id.txtValorCategoria)).getText());
            // Only the Moto row, position 1, is expected to come out selected.
            assertEquals(i == 1, vh.itemView.isSelected());
        }
    }

    @Test
    public void filtrosGuardamOsConhecidosEDescartamOsOutros() {
        // The stored choices include fumo, which the server list below does not have.
        guardar("FiltrosSolicitacaoSetupObj", "{'filtros':{'animais':true,'fumo':true,'malas':false}}");
        FiltroSolicitacao[] lista = json("[{'identificador':'animais'},{'identificador':'malas'},{'identificador':'ar'}]", FiltroSolicitacao[].class);
        // animais and malas keep their stored values; fumo is dropped because it is not offered;
        // ar is new and starts false.
        assertEquals(Map.of("animais", true, "malas", false, "ar", false),
                FiltrosSolicitacaoSetupObj.carregar(app, lista).getFiltrosAtivos());
    }

    @Test
    public void destinoEAUltimaEntradaDasParadas() {
        guardar("NovaSolicitacaoSetupObj", NOVA);
        NovaSolicitacaoSetupObj nova = NovaSolicitacaoSetupObj.carregar(app);
        // The destination is the last stop, DESTINO, not PARADA.
        assertEquals("Parque Ibirapuera", nova.getEnderecoDestino().getEndereco());
        nova.getListaParadas().clear();
        // Clearing the returned list makes the destination null, so getEnderecoDestino follows
        // that same list.
        assertNull(nova.getEnderecoDestino());
    }
}
