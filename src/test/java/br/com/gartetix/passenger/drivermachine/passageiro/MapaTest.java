/*
 * Robolectric tests for the map on the category estimates screen. abrir opens the screen with
 * location permission, then waits for the map controller and the estimates. It also runs past the
 * opening animation before reading the GoogleMap. Markers are found by comparing their bitmaps
 * with bitmaps built the same way by Util, which relies on native graphics drawing identical
 * pixels. Private screen methods such as obterAncorasMarcadores and getPolyline are called by
 * reflection through chamar. GeocoderTeste replaces Geocoder in one test and answers only when the
 * test releases it.
 */
package br.com.gartetix.passenger.drivermachine.passageiro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import br.com.gartetix.passenger.drivermachine.BaseTeste;
import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.shared.NovaSolicitacaoSetupObj;
import br.com.gartetix.passenger.drivermachine.util.ManagerUtil;
import br.com.gartetix.passenger.drivermachine.util.Util;

/** O mapa da tela de estimativas, lido do mapa substituto (desenho nativo, para comparar as imagens). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapaTest extends BaseTeste {

    /**
     * The origin, stop and destination coordinates used by NOVA.
     */
    private static final LatLng O = new LatLng(-23.5505, -46.6333), P = new LatLng(-23.5614, -46.6559), D = new LatLng(-23.5874, -46.6576);
    /**
     * The origin keeps only coordinates, so its label has to come from the history or the
     * geocoder.
     */
    private static final String SEM_ENDERECO = NOVA.replace(ORIGEM, "{'lat':-23.5505,'lng':-46.6333}");
    private ActivityController<EstimativasCategoriasActivity> controle;
    private EstimativasCategoriasActivity a;
    private GoogleMap mapa;

    /** Abre a tela, espera o mapa e as estimativas, e passa a animação inicial. */
    private void abrir(String nova) {
        guardar("ClienteSetupObj", CLIENTE);
        guardar("NovaSolicitacaoSetupObj", nova);
        // Location permission lets the screen request GPS updates, which localizar then feeds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controle = Robolectric.buildActivity(EstimativasCategoriasActivity.class).setup();
        a = controle.get();
        RecyclerView lista = a.findViewById(R.id.recyclerCategorias);
        esperar(() -> a.hasGoogleMapController() && lista.getChildCount() > 0
                && (mensagemAviso() != null || !EstimativasCategoriasActivityTest.textoLinha(a, 0, R.id.txtValorCategoria).isEmpty()));
        // Three seconds of looper time let the route animation and the camera finish before any
        // check.
        passar(3);
        mapa = a.getGoogleMapController();
    }

    private static void passar(int segundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    private int vis(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.findViewById(id).getVisibility();
    }

    private String marcador(int layout, LatLng p) {
        return marcador(((BitmapDrawable) Util.generateMarker(app, layout)).getBitmap(), p);
    }

    /** Título ("null" se não tem) do marcador com a imagem dada, que deve estar em p. */
    private String marcador(Bitmap icone, LatLng p) {
        // Returns the first marker whose icon has the same pixels, and asserts that it sits at p.
        // "" + title turns a null title into "null", while a plain null return means no marker
        // matched.
        for (Marker m : mapa.getMarkers())
            if (m.getIcon().getBitmap().sameAs(icone)) {
                assertEquals(p, m.getPosition());
                return "" + m.getTitle();
            }
        return null;
    }

    private String janela(String texto, Float km, Integer min, LatLng p) {
        return marcador(((BitmapDrawable) Util.generateEnderecoWindowMarker(app, texto, km, min)).getBitmap(), p);
    }

    private Marker pino(LatLng p) {
        // A pin here is an untitled marker at z-index 0 at that exact position. Titled info
        // windows never match.
        for (Marker m : mapa.getMarkers()) if (m.getTitle() == null && m.getZIndex() == 0f && m.getPosition().equals(p)) return m;
        return null;
    }

    private Marker janela(String titulo) {
        for (Marker m : mapa.getMarkers()) if (titulo.equals(m.getTitle())) return m;
        return null;
    }

    private Point tela(LatLng p) {
        return mapa.getProjection().toScreenLocation(p);
    }

    private Rect area(int margem) {
        View v = a.findViewById(R.id.map);
        // The map view minus its top and bottom padding, shrunk by margem on every side. Index 1
        // of getPadding is the top and index 3 the bottom, as the padding checks below confirm.
        return new Rect(margem, mapa.getPadding()[1] + margem, v.getWidth() - margem, v.getHeight() - mapa.getPadding()[3] - margem);
    }

    private void afastarCamera() {
        // These bounds lie about one degree east of every test point, so none of them stays in
        // view.
        mapa.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(-23.59, -45.66), new LatLng(-23.55, -45.63)), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object chamar(String nome, Object... args) throws Exception {
        // Takes the first declared method with that name, without checking parameter types. The
        // arguments must fit that method.
        Method m = Arrays.stream(a.getClass().getDeclaredMethods()).filter(x -> x.getName().equals(nome)).findFirst().get();
        m.setAccessible(true);
        return m.invoke(a, args);
    }

    @Test
    public void mapaMostraOrigemParadaDestinoRotaEEnquadra() {
        abrir(NOVA);
        // Five markers: the origin, stop and destination pins, plus the origin and destination
        // windows.
        assertEquals(5, mapa.getMarkers().size());
        assertEquals("null", marcador(ManagerUtil.getUserPinMarkerIcon(app).getBitmap(), O));
        assertEquals("null", marcador(R.layout.item_marcador_parada, P));
        assertEquals("null", marcador(R.layout.item_custom_marker, D));
        // origem sem apelido: o logradouro; destino com os km e minutos da estimativa (5,5 km, 11 min)
        assertEquals("MARKER_ORIGEM", janela("Praça da Sé", null, null, O));
        assertEquals("MARKER_DESTINO", janela("Av. Pedro Álvares Cabral", 5.5f, 11, D));
        // rota revelada pela animação
        assertFalse(mapa.getPolylines().isEmpty());
        for (Polyline l : mapa.getPolylines()) assertEquals(ContextCompat.getColor(app, R.color.polyline_cinza), l.getColor());
        // padding: o cabeçalho em cima, a folha embaixo
        assertEquals(a.findViewById(R.id.clHeader).getHeight(), mapa.getPadding()[1]);
        assertEquals(BottomSheetBehavior.from(a.findViewById(R.id.clBottomSheet)).getPeekHeight(), mapa.getPadding()[3]);
        // câmera: os pontos dentro da área livre menos 50dp, na maior aproximação que cabe
        Rect livre = area((int) app.getResources().getDimension(R.dimen.dimen_50dp) - 1);
        Rect pontos = caixa(tela(O), 0, 0, 0, 0);
        for (LatLng p : List.of(P, D)) pontos.union(tela(p).x, tela(p).y);
        // The box around the three projected points must fit inside the free area and come within
        // 3 px of it in width or height. That means the camera uses the closest zoom that still
        // fits.
        assertTrue(pontos + " " + livre, livre.contains(pontos) && (livre.width() - pontos.width() <= 3 || livre.height() - pontos.height() <= 3));
        // parada e destino apagados: ao voltar à tela, a rota antiga sai do mapa
        NovaSolicitacaoSetupObj.carregar(a).getListaParadas().clear();
        controle.pause().resume();
        passar(3);
        assertTrue(mapa.getPolylines().isEmpty());
    }

    @Test
    public void ancorasAfastamAsJanelasOuFicamNasFixas() throws Exception {
        abrir(NOVA);
        Marker jo = janela("MARKER_ORIGEM"), jd = janela("MARKER_DESTINO");
        Bitmap io = jo.getIcon().getBitmap(), id = jd.getIcon().getBitmap();
        // The anchor pair is computed from the current camera. It is then compared with the
        // anchors the two windows already carry.
        float[] r = ancoras(O, D, io, id);
        // as janelas recebem o par achado quando a câmera para
        assertArrayEquals(r, ancoras(jo, jd), 0f);
        verificar(r, O, D, io, id);
        // Swapping the bitmaps and using the stop as the second point checks another layout of
        // windows.
        verificar(ancoras(O, P, id, io), O, P, id, io);
        // no mesmo ponto, janelas largas que livram o pino: nenhuma fica mais perto do seu ponto
        Bitmap larga = Bitmap.createBitmap(280, 30, Bitmap.Config.ARGB_8888);
        // null means no anchor pair satisfies the rules, so the caller keeps its fixed anchors.
        assertNull(ancoras(O, O, larga, larga));
        // pontos fora da vista: nenhum par serve e valem as fixas (destino a sudoeste da origem)
        afastarCamera();
        assertNull(ancoras(O, D, io, id));
        // With caixa, anchor v 1.08 puts the origin window's bottom 8% of its height above the
        // point. v -0.08 puts the destination window's top 8% below its point. u 0.45 and 0.55
        // shift the two windows slightly to opposite sides.
        assertArrayEquals(new float[]{0.45f, 1.08f, 0.55f, -0.08f}, ancoras(jo, jd), 1e-6f);
    }

    private static float[] ancoras(Marker j1, Marker j2) {
        return new float[]{j1.getAnchorU(), j1.getAnchorV(), j2.getAnchorU(), j2.getAnchorV()};
    }

    private float[] ancoras(LatLng p1, LatLng p2, Bitmap j1, Bitmap j2) throws Exception {
        // Passes the two pins and each window's width and height, in that order.
        return (float[]) chamar("obterAncorasMarcadores", pino(p1), pino(p2), j1.getWidth(), j1.getHeight(), j2.getWidth(), j2.getHeight());
    }

    /** Janelas fora uma da outra e dos pinos, dentro do mapa visível, cada uma mais perto do seu ponto. */
    private void verificar(float[] r, LatLng p1, LatLng p2, Bitmap b1, Bitmap b2) {
        Point t1 = tela(p1), t2 = tela(p2);
        Rect j1 = caixa(t1, r[0], r[1], b1.getWidth(), b1.getHeight()), j2 = caixa(t2, r[2], r[3], b2.getWidth(), b2.getHeight());
        int m = (int) app.getResources().getDimension(R.dimen.map_dot_marker_size);
        String s = j1 + " " + j2 + " " + t1 + " " + t2;
        // Each pin is treated as a square of side map_dot_marker_size centred on its point.
        assertFalse(s, Rect.intersects(j1, j2) || Rect.intersects(j1, caixa(t2, .5f, .5f, m, m)) || Rect.intersects(j2, caixa(t1, .5f, .5f, m, m)));
        assertTrue(s, area(0).contains(j1) && area(0).contains(j2));
        // Each window must be closer to its own point than to the other one.
        assertTrue(s, distancia(j1, t1) < distancia(j1, t2) && distancia(j2, t2) < distancia(j2, t1));
    }

    private static Rect caixa(Point t, float u, float v, int w, int h) {
        // Places a w×h box so that the fraction (u, v) of it lands on t. For example, t = (100,
        // 200), u = 0.5, v = 1, w = 40 and h = 20 give (80, 180, 120, 200).
        int x = Math.round(t.x - u * w), y = Math.round(t.y - v * h);
        return new Rect(x, y, x + w, y + h);
    }

    private static int distancia(Rect r, Point p) {
        // Squared distance from p to the nearest edge of r, or zero inside it. For example, r =
        // (0, 0, 10, 10) and p = (13, 14) give dx = 3, dy = 4 and 25.
        int dx = Math.max(0, Math.max(r.left - p.x, p.x - r.right)), dy = Math.max(0, Math.max(r.top - p.y, p.y - r.bottom));
        return dx * dx + dy * dy;
    }

    @Test
    public void arcoVaiDoDestinoAOrigemEARotaUneOsPontos() throws Exception {
        abrir(NOVA);
        // getPolyline(O, P) draws the arc from its second point back to its first.
        List<LatLng> arco = ((PolylineOptions) chamar("getPolyline", O, P)).getPoints();
        assertEquals(P, arco.get(0));
        assertEquals(O, arco.get(arco.size() - 1));
        // os pedaços da rota se emendam, do destino, pela parada, até a origem
        List<LatLng> rota = new ArrayList<>();
        for (Polyline l : mapa.getPolylines()) {
            // Each piece must start where the previous one ended. Concatenating them therefore
            // gives the whole route, with the shared points repeated.
            if (!rota.isEmpty()) assertEquals(rota.get(rota.size() - 1), l.getPoints().get(0));
            rota.addAll(l.getPoints());
        }
        assertEquals(D, rota.get(0));
        assertTrue(rota.contains(P));
        assertEquals(O, rota.get(rota.size() - 1));
    }

    private void localizar(LatLng p, float acuracia) {
        passar(1); // o GPS pede uma posição por segundo
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(p.latitude);
        l.setLongitude(p.longitude);
        l.setAccuracy(acuracia);
        // The fix carries the current elapsed-realtime clock of the simulated device.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsMostraPosicaoECirculoEBotaoReenquadra() throws Exception {
        abrir(NOVA);
        // raio 300 / acurácia, no máximo 75 m; o ponto e o círculo se movem, sem duplicar
        for (float acuracia : new float[]{10f, 2f}) {
            // Each pass moves the fix west by accuracy / 1000 degrees: -46.645 for 10 m and
            // -46.637 for 2 m. That checks that the marker and circle follow the fix.
            LatLng g = new LatLng(-23.552, -46.635 - acuracia / 1000);
            localizar(g, acuracia);
            // Six markers: the five from NOVA plus the current-location marker. Still six on the
            // second pass, so the marker is moved, not added again.
            assertEquals(6, mapa.getMarkers().size());
            assertEquals("null", marcador(R.layout.item_marcador_local_atual, g));
            assertEquals(1, mapa.getCircles().size());
            assertEquals(g, mapa.getCircles().get(0).getCenter());
            // 300 / 10 gives 30 m. 300 / 2 would give 150 m, capped at 75.
            assertEquals(Math.min(75d, 300d / acuracia), mapa.getCircles().get(0).getRadius(), 1e-4);
        }

        LatLng enquadrado = mapa.getCameraPosition().target;
        afastarCamera();
        a.findViewById(R.id.clGps).performClick();
        // Right after the tap the GPS icons swap, and the camera goes back to the framed target.
        assertEquals(View.VISIBLE, vis(R.id.imgGps));
        assertEquals(View.GONE, vis(R.id.imgPositionGps));
        assertEquals(enquadrado, mapa.getCameraPosition().target);
        // outro toque antes de 2 s (no relógio real) é ignorado
        afastarCamera();
        a.findViewById(R.id.clGps).performClick();
        // The camera stays where afastarCamera put it.
        assertNotEquals(enquadrado, mapa.getCameraPosition().target);
        passar(2);
        assertEquals(View.GONE, vis(R.id.imgGps));
        assertEquals(View.VISIBLE, vis(R.id.imgPositionGps));
        // passar only advances the looper clock, while the 2 s guard uses real time, so an actual
        // sleep is needed before the next tap counts.
        Thread.sleep(2000);
        a.findViewById(R.id.clGps).performClick();
        assertEquals(enquadrado, mapa.getCameraPosition().target);
    }

    @Test
    public void origemSemEnderecoVemDoHistorico() {
        // The history entry lies a hundred-thousandth of a degree from O and still labels the
        // origin with its nickname.
        guardar("ClienteHistoricoObj", "{'historicoPartida':[{'lat':-23.55051,'lng':-46.63331,'endereco':'Rua do Histórico, 5',"
                + "'bairro':'Sé','cidade':'São Paulo','uf':'SP','apelido':'Casa'}]}");
        abrir(SEM_ENDERECO);
        assertEquals("MARKER_ORIGEM", janela("Casa", null, null, O));
        assertTrue(a.findViewById(R.id.btnConfirmar).isEnabled());
    }

    /** Geocoder com a resposta que o teste dá, para a posição dela, quando o teste libera. */
    @Implements(Geocoder.class)
    public static class GeocoderTeste {
        /**
         * Static because Robolectric creates the shadow itself. The test sets both fields before
         * opening the screen.
         */
        static CountDownLatch liberar;
        static Address resposta;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) throws InterruptedException {
            // Blocks for up to 10 s until the test counts down. The await result is ignored, so
            // after the timeout it answers anyway.
            liberar.await(10, TimeUnit.SECONDS);
            // Exact double comparison. Any other position gets an empty list.
            return lat == resposta.getLatitude() && lng == resposta.getLongitude() ? List.of(resposta) : List.of();
        }
    }

    @Test
    @Config(shadows = GeocoderTeste.class)
    public void origemSemEnderecoVemDoGeocoder() {
        GeocoderTeste.liberar = new CountDownLatch(1);
        Address r = GeocoderTeste.resposta = new Address(Locale.getDefault());
        r.setLatitude(O.latitude);
        r.setLongitude(O.longitude);
        r.setAddressLine(0, "Rua Geocodificada, 100");
        r.setThoroughfare("Rua Geocodificada");
        abrir(SEM_ENDERECO);
        // abrir returned while the geocoder was still blocked, so the lookup runs off the main
        // thread. Until it answers, confirming is disabled and the origin has no pin or window.
        assertFalse(a.findViewById(R.id.btnConfirmar).isEnabled());
        assertNull(janela("MARKER_ORIGEM"));
        assertNull(pino(O));

        GeocoderTeste.liberar.countDown();
        esperar(() -> janela("MARKER_ORIGEM") != null);
        assertEquals("MARKER_ORIGEM", janela("Rua Geocodificada", null, null, O));
        assertTrue(a.findViewById(R.id.btnConfirmar).isEnabled());
    }

    @Test
    public void semDestinoAvisoEJanelaAbremEscolhaDoDestino() {
        // An empty listaParadas means there is no destination.
        abrir("{'enderecoOrigem':" + ORIGEM + ",'listaParadas':[]}");
        assertEquals(View.VISIBLE, vis(R.id.clSemDestino));
        // Only the origin pin and its window remain, and no route is drawn.
        assertEquals(2, mapa.getMarkers().size());
        assertTrue(mapa.getPolylines().isEmpty());
        // sem destino, a janela da origem fica à direita do ponto
        Marker j = janela("MARKER_ORIGEM");
        // u -0.05 starts the window just right of the point, and v 0.5 centres it vertically.
        assertArrayEquals(new float[]{-0.05f, 0.5f}, new float[]{j.getAnchorU(), j.getAnchorV()}, 1e-6f);

        a.findViewById(R.id.clSemDestino).performClick();
        abriuEscolhaDoDestino();
        // Tapping the origin pin opens nothing. Only its window leads to choosing a destination.
        mapa.performMarkerClick(pino(O));
        assertNull(shadowOf(a).getNextStartedActivity());
        mapa.performMarkerClick(j);
        abriuEscolhaDoDestino();
    }

    private void abriuEscolhaDoDestino() {
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(ChamarTaxiActivity.class.getName(), it.getComponent().getClassName());
        assertTrue(it.getBooleanExtra(ChamarTaxiActivity.EXTRA_EXIBIR_SOMENTE_DESTINOS, false));
    }

    @Test
    public void agendamentoEscondeOMapaEDevolveAoFechar() {
        abrir(NOVA);
        // The fix adds the location marker and the circle, so mapaVisivel can check them as well.
        localizar(O, 10f);
        a.findViewById(R.id.txtAgendar).performClick();
        mapaVisivel(false, View.INVISIBLE);
        a.findViewById(R.id.btnCancelarAgendamento).performClick();
        mapaVisivel(true, View.VISIBLE);
    }

    private void mapaVisivel(boolean visivel, int botoes) {
        assertEquals(botoes, vis(R.id.clHeader));
        assertEquals(botoes, vis(R.id.clGps));
        assertEquals(visivel, mapa.getUiSettings().isScrollGesturesEnabled());
        // The count stays at six while hidden, so scheduling hides the markers rather than
        // removing them.
        assertEquals(6, mapa.getMarkers().size());
        for (Marker m : mapa.getMarkers()) assertEquals(visivel, m.isVisible());
        for (Polyline l : mapa.getPolylines()) assertEquals(visivel, l.isVisible());
        assertEquals(visivel, mapa.getCircles().get(0).isVisible());
    }
}
