/*
 * Robolectric tests of four list adapters. Each adapter is shown in a ListView set as the content
 * of a LoginActivity, and its rows are checked for text, checked radio button, text color, bold
 * style and divider. The conferir helper holds the checks shared by the single-choice adapters,
 * and it also checks that ticking another row's radio restyles that row. The discount adapter is
 * checked by hand, because its rows also show a price and a driver count. JSON test data is
 * written with single quotes and turned into model arrays by Gson.
 */
package br.com.gartetix.passenger.drivermachine.passageiro.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import br.com.gartetix.passenger.drivermachine.BaseTeste;
import br.com.gartetix.passenger.drivermachine.LoginActivity;
import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.json.CategoriaObj;
import br.com.gartetix.passenger.drivermachine.obj.json.MotivoCancelamentoObj.MotivoCancelamento;
import br.com.gartetix.passenger.drivermachine.util.StyleUtil;

public class AdaptadoresTest extends BaseTeste {

    /**
     * Built for each test, because JUnit makes a new instance for every test method. It serves
     * only as the context and the window for the list.
     */
    private final LoginActivity tela = Robolectric.buildActivity(LoginActivity.class).setup().get();
    private ListView lista;

    /**
     * Each call makes a fresh ListView, so showing the same adapter twice rebuilds every row.
     * Idling the main looper lets the list lay out its children before they are read.
     */
    private void mostrar(ListAdapter adapter) {
        lista = new ListView(tela);
        tela.setContentView(lista);
        lista.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T json(String json, Class<T> classe) {
        // Swaps every single quote for a double quote, so the data cannot hold an apostrophe
        // inside a value.
        return new Gson().fromJson(json.replace('\'', '"'), classe);
    }

    private View linha(int i, int id) {
        return lista.getChildAt(i).findViewById(id);
    }

    /** Texto, rádio e estilo de marcada só em sel, divisor fora da última; marcar a linha seguinte a restila. */
    private void conferir(int idTexto, int idRadio, int sel, String... textos) {
        assertEquals(textos.length, lista.getChildCount());
        for (int i = 0; i < textos.length; i++) {
            TextView txt = (TextView) linha(i, idTexto);
            assertEquals(textos[i], txt.getText().toString());
            assertEquals(i == sel, ((RadioButton) linha(i, idRadio)).isChecked());
            estilo(txt, i == sel);
            assertEquals(i == textos.length - 1 ? View.GONE : View.VISIBLE, linha(i, R.id.divider).getVisibility());
        }
        // The next row wraps around: sel 2 of 3 gives 0, and sel -1, meaning no selection, also
        // gives 0.
        int outra = (sel + 1) % textos.length;
        ((RadioButton) linha(outra, idRadio)).setChecked(true);
        estilo((TextView) linha(outra, idTexto), true);
    }

    private void estilo(TextView txt, boolean marcado) {
        assertEquals(marcado ? StyleUtil.getThemeColorPrimary(tela) : ContextCompat.getColor(tela, R.color.font_color_three),
                txt.getCurrentTextColor());
        // Only the BOLD bit of the typeface style is tested, so bold italic also counts as bold.
        assertEquals(marcado, (txt.getTypeface().getStyle() & Typeface.BOLD) != 0);
    }

    @Test
    public void bandeiraAdapter() {
        BandeiraAdapter adapter = new BandeiraAdapter(tela, Arrays.asList("Visa", "Master", "Elo"));
        adapter.setSelectedItemPosition(1);
        mostrar(adapter);
        // Here the radio button itself carries the text, so the same id is passed for both text
        // and radio.
        conferir(R.id.radioButton, R.id.radioButton, 1, "Visa", "Master", "Elo");
    }

    @Test
    public void categoriaAdapter() {
        CategoriaAdapter adapter = new CategoriaAdapter(tela,
                Arrays.asList(json("[{'id':'1','nome':'Comum'},{'id':'2','nome':'Van'},{'id':'3','nome':'Moto'}]", CategoriaObj[].class)));
        adapter.setSelectedItemPosition(2);
        mostrar(adapter);
        conferir(R.id.radioButton, R.id.radioButton, 2, "Comum", "Van", "Moto");
    }

    @Test
    public void cancelamentoAdapterComecaSemSelecao() {
        CancelamentoAdapter adapter = new CancelamentoAdapter(tela,
                json("[{'motivo':'A'},{'motivo':'B'},{'motivo':'C'}]", MotivoCancelamento[].class));
        mostrar(adapter);
        // A sel of -1 expects no row to be checked or styled. Selecting 1 and showing again proves
        // the adapter reads the selection when rows are rebuilt.
        conferir(R.id.title, R.id.radioTipoCancelamento, -1, "A", "B", "C");
        adapter.setSelectedItemPosition(1);
        mostrar(adapter);
        conferir(R.id.title, R.id.radioTipoCancelamento, 1, "A", "B", "C");
    }

    @Test
    public void descontoAdapter() {
        // A client with the estimate display on is stored first. With it, rows that have a value
        // end with the currency and that value to two decimals.
        guardar("ClienteSetupObj", "{'exibir_estimativa_corrida':true}");
        mostrar(new DescontoAdapter(tela, R.layout.item_desconto_row, json("[{'valorEstimativa':20,'percDesconto':0,'qtd_motoristas':3},"
                + "{'valorEstimativa':18,'percDesconto':10,'qtd_motoristas':2},{'percDesconto':20}]",
                CategoriaObj.EstimativaPagamentoObj[].class), 1, true, "R$"));
        // The third item has no value and no driver count, so its text is only the discount and
        // its driver line is hidden. It is also the last row, so its divider is hidden too.
        String[] textos = {tela.getString(R.string.semDesconto) + " · R$ 20.00",
                tela.getString(R.string.porcentoDeDesconto, "10") + " · R$ 18.00", tela.getString(R.string.porcentoDeDesconto, "20")};
        for (int i = 0; i < 3; i++) {
            assertEquals(textos[i], ((TextView) linha(i, R.id.txtDesconto)).getText().toString());
            assertEquals(i == 1, ((RadioButton) linha(i, R.id.radioDesconto)).isChecked());
            estilo((TextView) linha(i, R.id.txtDesconto), i == 1);
            assertEquals(i == 2 ? View.GONE : View.VISIBLE, linha(i, R.id.layQtdMotoristas).getVisibility());
            assertEquals(i == 2 ? View.GONE : View.VISIBLE, linha(i, R.id.divider).getVisibility());
        }
        // The second row's driver count comes from its qtd_motoristas, which is 2.
        assertEquals(tela.getString(R.string.taxistasDisponiveis, 2), ((TextView) linha(1, R.id.txtQtdMotoristas)).getText().toString());
    }
}
