/*
 * Shows priced ride categories for the passenger's chosen origin, stops and destination on a
 * bottom sheet over a map, and sends the ride request for now or for a scheduled time.
 * enviarService posts the route, schedule and coupon to the estimates service. Its callback stores
 * prices, currency, pending charges and the category list, then calls atualizarView, which
 * refreshes payment, map and list. onResume calls atualizarView again, so changes made on the
 * payment, filter or destination screens trigger a new estimate request when the origin, stops or
 * coupon changed. atualizarMapa draws the markers and arc polylines and fits the camera, and
 * configurarAncorasMarcadores places the two address labels so they avoid each other. Confirming
 * goes through the optional discount dialog to finalizarSolicitacao, which sends to the ride or
 * scheduling service; their callbacks store the new request and open the main screen.
 */
package br.com.gartetix.passenger.drivermachine.passageiro;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;

import br.com.gartetix.passenger.drivermachine.MapControllerActivity;
import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.gps.GPSDataObj;
import br.com.gartetix.passenger.drivermachine.mapa.ICallbackAddress;
import br.com.gartetix.passenger.drivermachine.obj.enumerator.ErrConnStatusEnum;
import br.com.gartetix.passenger.drivermachine.obj.json.AgendarTaxiObj;
import br.com.gartetix.passenger.drivermachine.obj.json.CategoriaObj;
import br.com.gartetix.passenger.drivermachine.obj.json.EstimativaCorridaObj;
import br.com.gartetix.passenger.drivermachine.obj.json.EstimativasCategoriasObj;
import br.com.gartetix.passenger.drivermachine.obj.json.SolicitacaoBaseObj;
import br.com.gartetix.passenger.drivermachine.obj.json.SolicitarTaxiObj;
import br.com.gartetix.passenger.drivermachine.obj.json.TipoPagamentoObj;
import br.com.gartetix.passenger.drivermachine.obj.json.ValidationErrors;
import br.com.gartetix.passenger.drivermachine.obj.rota.json.LatLongObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.ClienteCartoesObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.ClienteHistoricoObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.EnderecoSolicitacaoSetupObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.FcmConfigObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.FiltrosSolicitacaoSetupObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.FormaPagamentoSetupObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.NovaSolicitacaoSetupObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.gartetix.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.gartetix.passenger.drivermachine.passageiro.adapter.DescontoAdapter;
import br.com.gartetix.passenger.drivermachine.passageiro.adapter.EstimativaCategoriaAdapter;
import br.com.gartetix.passenger.drivermachine.passageiro.adapter.EstimativaCategoriaAdapter.EstimativaCategoriaView;
import br.com.gartetix.passenger.drivermachine.passageiro.ui.ScrollTravavelLayoutManager;
import br.com.gartetix.passenger.drivermachine.servico.AgendarTaxiService;
import br.com.gartetix.passenger.drivermachine.servico.EstimativasCategoriasService;
import br.com.gartetix.passenger.drivermachine.servico.ObterCorridaAtivaClienteService;
import br.com.gartetix.passenger.drivermachine.servico.SolicitarTaxiService;
import br.com.gartetix.passenger.drivermachine.servico.core.ICallback;
import br.com.gartetix.passenger.drivermachine.servico.core.ICallback2;
import br.com.gartetix.passenger.drivermachine.servico.core.ICallbackIncompletePost;
import br.com.gartetix.passenger.drivermachine.util.BitmapDrawableCache;
import br.com.gartetix.passenger.drivermachine.util.CrashUtil;
import br.com.gartetix.passenger.drivermachine.util.LocationGooglePlayRetriever;
import br.com.gartetix.passenger.drivermachine.util.ManagerUtil;
import br.com.gartetix.passenger.drivermachine.util.ModalBottomSheet;
import br.com.gartetix.passenger.drivermachine.util.StyleUtil;
import br.com.gartetix.passenger.drivermachine.util.Util;
import br.com.gartetix.passenger.drivermachine.util.logcorrida.LogCorridaManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.SphericalUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Builds on MapControllerActivity, which supplies the inherited handler, map controller access,
 * map padding fields, updateMapPadding, needGPS and the GPS measurementTaken and onMapReady hooks
 * that this class overrides or reads.
 */
public class EstimativasCategoriasActivity extends MapControllerActivity {

    /**
     * Titles given to the two address-label markers. The marker click listener reacts only to
     * markers with a non-empty title, and among the markers added here only these two labels get
     * one, so tapping a label opens the destination picker while other pins do nothing.
     */
    private static final String MARKER_ORIGEM = "MARKER_ORIGEM";
    private static final String MARKER_DESTINO = "MARKER_DESTINO";

    /**
     * Limit for consecutive estimate failures. exibirErroEstimativas offers a retry while the
     * counter stays below it, so the third failure in a row leaves only the option to go back; a
     * successful response resets the counter.
     */
    private final static int QTD_MAX_TENTATIVAS_ERRO = 3;

    /**
     * Fallback anchors for the address labels when no computed pair fits. With ANCORA_CENTRO at
     * 0.5, a vertical anchor of 1.08 (1 + 0.58 - 0.5) puts a label just above its point and -0.08
     * (0.5 - 0.58) just below; horizontal 0.45 or 0.55 shifts it slightly sideways, and -0.05 puts
     * it to the right of the point.
     */
    private final static float ANCORA_HORIZONTAL = 0.05f;
    private final static float ANCORA_VERTICAL = 0.58f;
    private final static float ANCORA_CENTRO = 0.5f;

    /**
     * Number of categories that fit in the collapsed sheet. Above it the sheet becomes draggable,
     * the handle is shown, and a selected category at index 3 or beyond is moved to the top of the
     * list so it is visible while collapsed.
     */
    public static final int MAX_CATEGORIAS_VISIVEIS = 3;

    //private attributes
    private ConstraintLayout clRoot;
    private ConstraintLayout clHeader, clOpcionaisHeader, clBottomSheet, clOpcionais, clAlertaCupom, clSemDestino, clAgendamento, clGps, clBottomSheetHeader;
    private View viewBottomSheetHandler, viewSpacingOpcionais;
    private FragmentContainerView containerMapa;
    private ImageButton bsBtnVoltar;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Stays -1 until the first global layout measures the sheet header;
     * configurarBottomSheetHeight returns early while it is negative, because the peek height adds
     * this value.
     */
    private int bottomSheetHeaderHeight = -1;
    /**
     * Top status-bar inset in px from the insets listener; it becomes the header top margin, is
     * added to the expanded sheet header padding and to the top map padding.
     */
    private int insetStatusBar = 0;
    private ImageView imgMetodoPagamento, imgAlertConfirmar, imgSeletorAgendamento, imgGps, imgPositionGps;
    private TextView txtNomeMetodoPagamento, txtAlertTitle, txtTitleBottomSheet, txtQtdOpcionais, txtQtdOpcionaisInferior, txtDinamicaAtiva, txtDataHoraAgendamento, txtAgora, txtAgendar, txtValorPendente, txtDataHoraPicker;
    private RecyclerView recyclerCategorias;
    private Marker markerOrigem, markerWindowOrigem, markerDestino, markerWindowDestino, markerLocalAtual;
    private ArrayList<Marker> markerParadas;
    private Circle circleLocalAtual;
    private Button btnConfirmar;
    /**
     * Coordinates of origin and stops as of the last estimate. atualizarView compares them with
     * the current addresses to decide whether prices must be requested again; a stop without a
     * position is recorded as 0,0.
     */
    private double ultimaLatPartida, ultimaLngPartida;
    private double[] ultimaLatParadas = new double[0], ultimaLngParadas = new double[0];
    private LinkedList<Polyline> polylineList;
    private boolean dinamicaAtiva = false;
    /**
     * Distance and minutes come from the last successful estimate and are null when the response
     * lacks either. They are drawn in the destination label and are sent with the request only
     * when both exist. valorPendente is the pending amount from the response, shown when above
     * zero.
     */
    private Float estimativaKm, valorPendente;
    private Integer estimativaMinutos, estimativaId, categoriaId;
    private int qtdTentativasErros = 0; //para ver quantas vezes pediu para obter estimativas e deu erro
    private ScrollTravavelLayoutManager scrollTravavelLayoutManager;
    private String ultimoCodCupom;
    /**
     * Ids of the value details in the last estimate response, passed on with the ride request;
     * null when the response had none.
     */
    private String[] solicitacaoPendenciasIds;
    private SingleDateAndTimePicker pickerAgendamento;
    private Date dataHoraAgendamento;
    private EstimativasCategoriasService service;
    private SolicitarTaxiService solicitarService;
    /**
     * Categories from the last estimate response, or after a failure the stored client categories
     * with their estimates cleared; null until one of the two callbacks runs.
     */
    private CategoriaObj[] categorias;
    private ClienteSetupObj cliSetupObj;
    private FormaPagamentoSetupObj pagSetupObj;
    private NovaSolicitacaoSetupObj novaSetupObj;
    private FiltrosSolicitacaoSetupObj filtrosSetupObj;
    private EstimativaCategoriaAdapter estimativaCategoriaAdapter;
    private ArrayList<EstimativaCategoriaView> categoriasViewList;
    /**
     * Built once by configurarViewValorPendente. While dynamic pricing is active it reposts itself
     * every INTERVALO_VALOR_PENDENTE_MS, toggling the pending-value text so it alternates with the
     * dynamic-pricing label.
     */
    private Runnable valorPendenteRunnable;
    private BitmapDrawableCache drawableCache;
    /**
     * Time of the last accepted GPS-button tap; taps within ANIMACAO_GPS_DURACAO_MS after it are
     * ignored.
     */
    private long lastRelocationCall;
    /**
     * Driver id read from the Intent.EXTRA_INITIAL_INTENTS extra in onCreate; when not empty it
     * goes into the request as taxista_id.
     */
    private String taxistaEspecificado;
    private String siglaMoeda;
    private AgendarTaxiService agendamentoService;
    /**
     * Set when the spinning GPS icon is scheduled and cleared when it is hidden, so repeated calls
     * to mostrarLocalizando do not start a second animation.
     */
    boolean localizandoVisivel = false;
    /**
     * Pixel sizes of the two label bitmaps from the last atualizarMapa, reset to 0 when a label is
     * removed. The computed anchor search runs only when both heights are positive.
     */
    private int alturaWindowOrigem = 0;
    private int larguraWindowOrigem = 0;
    private int alturaWindowDestino = 0;
    private int larguraWindowDestino = 0;

    private static final int INTERVALO_VALOR_PENDENTE_MS = 2000;
    private static final int ANIMACAO_CUPOM_DURACAO_MS = 3000;
    private static final int ANIMACAO_CUPOM_TRANSICAO_MS = 1000;
    private static final int ANIMACAO_GPS_DURACAO_MS = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class runs its
        // own onCreate.
        needGPS = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estimativas_categorias);

        //Edge to edge enable
        final Window window = getWindow();
        // Content is laid out under a transparent status bar with dark icons; the insets listener
        // further down moves the header below the bar instead.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(Color.TRANSPARENT);

        cliSetupObj = ClienteSetupObj.carregar(this);
        pagSetupObj = FormaPagamentoSetupObj.carregar(this);
        novaSetupObj = NovaSolicitacaoSetupObj.carregar(this);
        novaSetupObj.apagar(this);
        // A coupon left from an earlier visit is dropped, so the first atualizarView sees no
        // coupon and, with ultimoCodCupom still null, shows no coupon alert.
        pagSetupObj.setCupom(null);
        // Filters are rebuilt from the client setup, all cleared and saved, so each visit and the
        // filter screen opened from here start with no active filters.
        filtrosSetupObj = FiltrosSolicitacaoSetupObj.carregar(this, cliSetupObj.getFiltros_solicitacao());
        filtrosSetupObj.limparFiltros();
        filtrosSetupObj.salvar(this);

        drawableCache = BitmapDrawableCache.getInstance(this);

        // Estimates kept on the stored categories from a previous visit are cleared, so no stale
        // price or dynamic-pricing flag shows before the first response.
        if(!Util.ehVazio(cliSetupObj.getCategorias()) ) {
            //Zera os valores quando abrir a tela
            for (CategoriaObj cat : cliSetupObj.getCategorias()) {
                cat.setEstimativaPagamentos(null);
                cat.setDinamicaAreaAtiva(false);
                cat.setEstimativaOriginal(null);
            }
        }

        // Both start null, so the pending-value label stays hidden and no estimate id is sent
        // until a response arrives.
        valorPendente = null;
        estimativaId = null;

        txtAgendar = findViewById(R.id.txtAgendar);
        txtAgora = findViewById(R.id.txtAgora);
        txtTitleBottomSheet = findViewById(R.id.txtTitleBottomSheet);
        txtNomeMetodoPagamento = findViewById(R.id.txtNomeMetodoPagamento);
        txtAlertTitle = findViewById(R.id.txtAlertTitle);
        txtDinamicaAtiva = findViewById(R.id.txtDinamicaAtiva);
        txtQtdOpcionais = findViewById(R.id.txtQtdOpcionais);
        txtQtdOpcionaisInferior = findViewById(R.id.txtQtdOpcionaisInferior);
        txtValorPendente = findViewById(R.id.txtValorPendente);
        txtDataHoraAgendamento = findViewById(R.id.txtDataHoraAgendamento);
        txtDataHoraPicker = findViewById(R.id.txtDataHora);
        btnConfirmar = findViewById(R.id.btnConfirmar);
        Button btnConfirmarAgendamento = findViewById(R.id.btnConfirmarAgendamento);
        Button btnCancelarAgendamento = findViewById(R.id.btnCancelarAgendamento);
        clOpcionaisHeader = findViewById(R.id.clOpcionaisHeader);
        clOpcionais = findViewById(R.id.clOpcionais);
        clBottomSheetHeader = findViewById(R.id.clBottomSheetHeader);
        ConstraintLayout clMetodoPagamento = findViewById(R.id.clMetodoPagamento);
        clBottomSheet = findViewById(R.id.clBottomSheet);
        clHeader = findViewById(R.id.clHeader);
        clAgendamento = findViewById(R.id.clAgendamento);
        ConstraintLayout clAgoraAgendar = findViewById(R.id.clAgoraAgendar);
        clAlertaCupom = findViewById(R.id.clAlertaCupom);
        clSemDestino = findViewById(R.id.clSemDestino);
        clGps = findViewById(R.id.clGps);
        imgSeletorAgendamento = findViewById(R.id.imgSeletorAgendamento);
        imgMetodoPagamento = findViewById(R.id.imgMetodoPagamento);
        imgAlertConfirmar = findViewById(R.id.imgAlertConfirmar);
        imgGps = findViewById(R.id.imgGps);
        imgPositionGps = findViewById(R.id.imgPositionGps);
        ImageView imgAlertFechar = findViewById(R.id.imgAlertFechar);
        recyclerCategorias = findViewById(R.id.recyclerCategorias);
        viewBottomSheetHandler = findViewById(R.id.viewBottomSheetHandler);
        viewSpacingOpcionais = findViewById(R.id.viewSpacing);
        pickerAgendamento = findViewById(R.id.pickerAgendamento);
        containerMapa = findViewById(R.id.map);

        // While an estimate request runs the button is disabled instead of acting; the success
        // callback enables it again. Without a selected category the error flow with its retry
        // counter runs. Payment types that carry discounts pass through the discount dialog before
        // the request is sent.
        btnConfirmar.setOnClickListener(v -> {
            if(service.isRunning()) {
                btnConfirmar.setEnabled(false);
                return;
            }

            if(novaSetupObj.getCategoriaObj() == null) {
                exibirErroEstimativas(null);
                return;
            }

            if(pagSetupObj.getTipoPagamento() != null && pagSetupObj.getTipoPagamento().hasDesconto()) {
                exibirDescontoDialog();
            } else {
                finalizarSolicitacao();
            }
        });

        //Botão de voltar
        ImageButton btnVoltar = findViewById(R.id.btnVoltar);
        btnVoltar.setOnClickListener(v -> onBackPressed());

        //Recolhe o bottomsheet ao clicar no botão de colapsar
        bsBtnVoltar = findViewById(R.id.btnColapsar);
        bsBtnVoltar.setOnClickListener(v -> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED));

        //Cancela o agendamento
        btnCancelarAgendamento.setOnClickListener(v -> {
            if(dataHoraAgendamento == null) removerAgendamento();
            else {
                pickerAgendamento.setDefaultDate(dataHoraAgendamento);
                txtDataHoraPicker.setText(getDataHoraAjustada(pickerAgendamento.getDate()));
                configurarJanelaAgendamento(false, true);
            }
        });

        // A time at or before now is rejected and the schedule reset. Only the first confirmation
        // requests estimates again, because from then on the request carries date and time; moving
        // an existing schedule does not re-request.
        btnConfirmarAgendamento.setOnClickListener(v -> {
            boolean primeiroAgendamento = dataHoraAgendamento == null;
            dataHoraAgendamento = pickerAgendamento.getDate();
            if (dataHoraAgendamento.getTime() <= System.currentTimeMillis()) {
                Util.showMessageAviso(EstimativasCategoriasActivity.this, R.string.dataAgendamentoInvalida);
                removerAgendamento();
            } else {
                configurarJanelaAgendamento(false, true);
            }
            if(primeiroAgendamento) enviarService(false);
        });

        // Keeps the text above the picker in step with the wheels while they turn.
        pickerAgendamento.addOnDateChangedListener(new SingleDateAndTimePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(String displayed, Date date) {
                txtDataHoraPicker.setText(getDataHoraAjustada(date));
            }
        });

        imgAlertFechar.setOnClickListener(v -> configurarExibicaoAlertaCupom(false, false, true));

        // Payment choices made on that screen are read back when onResume runs atualizarView.
        clMetodoPagamento.setOnClickListener(v -> {
            Intent it = new Intent(EstimativasCategoriasActivity.this, PagamentosCategoriasActivity.class);
            startActivity(it);
            overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
        });

        clOpcionais.setOnClickListener(v -> abrirTelaOpcionais());
        clOpcionaisHeader.setOnClickListener(v -> abrirTelaOpcionais());

        // Taps less than ANIMACAO_GPS_DURACAO_MS after the previous accepted tap are dropped,
        // which matches how long the spinning icon runs.
        clGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (System.currentTimeMillis() - lastRelocationCall < ANIMACAO_GPS_DURACAO_MS) return;
                lastRelocationCall = System.currentTimeMillis();
                mostrarLocalizando(true);
                atualizarCamera();
            }
        });

        //Inicia o objeto de cliques para agendamento
        txtAgora.setClickable(false);

        // The scheduling controls exist only when the client may schedule. txtAgora acts only when
        // a schedule exists, asking for confirmation before dropping it and requesting estimates
        // for now. txtAgendar opens the picker only from immediate mode, and tapping the shown
        // date reopens the picker in scheduled mode.
        if(cliSetupObj.isPermitidoAgendarCorrida()) {
            txtAgendar.setClickable(true);
            txtAgora.setOnClickListener(v -> {
                if(dataHoraAgendamento != null)
                    ModalBottomSheet.show(EstimativasCategoriasActivity.this, getString(R.string.confirmarCancelamentoAgendamento), getString(R.string.acaoNaoPodeSerDesfeita), 0, 0,
                            getString(R.string.sim), () -> {
                                removerAgendamento();
                                enviarService(false);
                            }, getString(R.string.nao), null
                    );
            });
            txtAgendar.setOnClickListener(v -> {
                if(dataHoraAgendamento == null)
                    configurarJanelaAgendamento(true, true);
            });
            txtDataHoraAgendamento.setOnClickListener(v -> configurarJanelaAgendamento(true, false));
        } else {
            clAgoraAgendar.setVisibility(View.GONE);
            clAgendamento.setVisibility(View.GONE);
        }

        clRoot = findViewById(R.id.clRoot);

        // Runs once after the first layout, when the sheet header has a height. That height lifts
        // the no-destination and GPS buttons above the header and unblocks
        // configurarBottomSheetHeight.
        clRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                clRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                bottomSheetHeaderHeight = clBottomSheetHeader.getHeight();
                if(novaSetupObj.getEnderecoDestino() == null || novaSetupObj.getEnderecoDestino().getLatLng() == null)
                    clSemDestino.setTranslationY(-bottomSheetHeaderHeight);
                clGps.setTranslationY(-bottomSheetHeaderHeight);
                txtDataHoraPicker.setText(getDataHoraAjustada(pickerAgendamento.getDate()));
            }
        });

        // Without a destination position a button offers to pick one in ChamarTaxiActivity,
        // limited to destinations; the new destination is picked up by onResume.
        if(novaSetupObj.getEnderecoDestino() == null || novaSetupObj.getEnderecoDestino().getLatLng() == null) {
            clSemDestino.setVisibility(View.VISIBLE);
            clSemDestino.setOnClickListener(v -> {
                Intent it = new Intent(EstimativasCategoriasActivity.this, ChamarTaxiActivity.class);
                it.putExtra(ChamarTaxiActivity.EXTRA_EXIBIR_SOMENTE_DESTINOS, true);
                startActivity(it);
                overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
            });
        } else clSemDestino.setVisibility(View.GONE);

        //Bottom Sheet
        bottomSheetBehavior = BottomSheetBehavior.from(clBottomSheet);
        // The sheet starts fixed. The state callback enables dragging only when collapsed with
        // more than MAX_CATEGORIAS_VISIVEIS categories.
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setDraggable(false);

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Expanded: the list scrolls instead of the sheet and the labels above the sheet
                // are hidden. Collapsed: the labels return. Settling and dragging switch to the
                // collapsed header look and hide the labels while the sheet moves.
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        configurarBottomSheetHeader(true);
                        bottomSheetBehavior.setDraggable(false);
                        configurarViewDinamicaAtiva(false);
                        configurarViewValorPendente(false);
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        //Ou seja, se tem mais de 3 tem o scroller ativo
                        if(categorias.length > MAX_CATEGORIAS_VISIVEIS) {
                            bottomSheetBehavior.setDraggable(true);
                        }
                        configurarViewDinamicaAtiva(true);
                        configurarViewValorPendente(true);
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        configurarBottomSheetHeader(false);
                        bottomSheetBehavior.setDraggable(false);
                        configurarViewDinamicaAtiva(false);
                        configurarViewValorPendente(false);
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        configurarBottomSheetHeader(false);
                        configurarViewDinamicaAtiva(false);
                        configurarViewValorPendente(false);
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        //Gerenciando o scroll da categoria selecionada
        scrollTravavelLayoutManager = new ScrollTravavelLayoutManager(this);
        // Scrolling stays locked until configurarBottomSheetHeader enables vertical scroll in the
        // expanded sheet; with nested scrolling off, the collapsed sheet rather than the list
        // receives drags.
        recyclerCategorias.setLayoutManager(scrollTravavelLayoutManager);
        scrollTravavelLayoutManager.setScrollAtivoY(false);
        scrollTravavelLayoutManager.setScrollAtivoX(false);
        recyclerCategorias.setNestedScrollingEnabled(false);

        //Preenchendo dados da tela
        atualizarUltimosEnderecos();
        // The snapshot just taken matches the current addresses and no coupon is set, so the
        // atualizarView that follows finds no change and does not send a second request; with
        // categorias still null it draws no list either.
        enviarService(false);
        atualizarView();
        configurarViewDinamicaAtiva(false);
        configurarViewValorPendente(false);

        //obtendo id do taxista se teve seleção
        if(getIntent().getStringExtra(Intent.EXTRA_INITIAL_INTENTS) != null)
            taxistaEspecificado = getIntent().getStringExtra(Intent.EXTRA_INITIAL_INTENTS);
        else taxistaEspecificado = null;

        // Stores the status-bar top inset and applies it as the header's top margin; the insets
        // are consumed so child views do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(clRoot, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat windowInsetsCompat) {
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.statusBars());
                insetStatusBar = insets.top;
                ((ConstraintLayout.LayoutParams) clHeader.getLayoutParams()).topMargin = insetStatusBar;
                return WindowInsetsCompat.CONSUMED;
            }
        });

        //Limpar arquivos antigos do cache de imagens
        BitmapDrawableCache.getInstance(this).limparArquivosAntigos();

        // Informs the passenger that a previous request got no driver when this screen is reopened
        // with that extra set.
        if(getIntent().getBooleanExtra(ChamarTaxiActivity.EXTRA_SOLICITAR_NAO_ATENDIDA_NOVAMENTE, false)) {
            Util.showMessage(this,
                    getString(R.string.solicitacao_nao_atendida),
                    0,
                    Util.getStringSubstituida(this, R.string.nenhum_motorista_aceitou)
            );
        }
    }

    @Override
    public void onResume() {
        // Coupon alert hidden without animation and GPS indicator stopped; the schedule panel is
        // reapplied if open, and atualizarView picks up changes from the payment, filter and
        // destination screens.
        super.onResume();
        configurarExibicaoAlertaCupom(false, false, false);
        mostrarLocalizando(false);
        if(clAgendamento.getVisibility() == View.VISIBLE)
            configurarJanelaAgendamento(true, false);
        atualizarView();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded or moving sheet and leaves the screen only from the
        // collapsed state.
        if(bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // Paddings set before drawing so the first camera fit leaves room for the header and the
        // sheet.
        refreshMapPaddings();

        atualizarMapa();

        // Returning true consumes every marker click, so the map does not run its default
        // handling; only titled markers, the two labels, open the destination picker.
        getGoogleMapController().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if(!Util.ehVazio(marker.getTitle())) {
                    Intent it = new Intent(EstimativasCategoriasActivity.this, ChamarTaxiActivity.class);
                    it.putExtra(ChamarTaxiActivity.EXTRA_EXIBIR_SOMENTE_DESTINOS, true);
                    startActivity(it);
                    overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
                }
                return true;
            }
        });

        // Label anchors depend on where the markers fall on screen, so they are recomputed
        // whenever the camera stops or a move is cancelled.
        getGoogleMapController().setOnCameraMoveCanceledListener(this::configurarAncorasMarcadores);
        getGoogleMapController().setOnCameraIdleListener(this::configurarAncorasMarcadores);

        // The spinning GPS icon runs while the camera waits ANIMACAO_GPS_DURACAO_MS before fitting
        // origin, destination and stops.
        mostrarLocalizando(true);
        handler.postDelayed(this::atualizarCamera, ANIMACAO_GPS_DURACAO_MS);
    }

    private void atualizarView() {
        //atualiza quantidade de filtros ativos e a observacao
        int qtdOpcionais = Util.ehVazio(novaSetupObj.getObservacao()) ? 0 : 1;

        // Each filter set to true counts one, plus one for a non-empty observation. Example: an
        // observation and two of three filters on give "2" plus one, so both badges show 3; with
        // zero the badges are hidden.
        if(filtrosSetupObj.getFiltrosAtivos().size() > 0) {
            for(Boolean b : filtrosSetupObj.getFiltrosAtivos().values()) {
                if(b) qtdOpcionais++;
            }
        }

        if(qtdOpcionais > 0) {
            txtQtdOpcionais.setVisibility(View.VISIBLE);
            txtQtdOpcionaisInferior.setVisibility(View.VISIBLE);
            String qtd = String.format("%d", qtdOpcionais);
            txtQtdOpcionais.setText(qtd);
            txtQtdOpcionaisInferior.setText(qtd);
        } else {
            txtQtdOpcionais.setVisibility(View.GONE);
            txtQtdOpcionaisInferior.setVisibility(View.GONE);
        }

        // Set when the coupon or the addresses changed since the last estimate; then the method
        // ends by requesting prices again instead of only rebuilding the list.
        boolean atualizarCategorias = false;

        //Pagamentos
        if(pagSetupObj.getTipoPagamento() == null) pagSetupObj.setTipoPagamento(cliSetupObj.getTipoPagamentoDefault());

        // ultimoCodCupom holds the coupon already reflected in the prices, so the added or removed
        // alert and the new request happen once per change, not on every onResume.
        if(pagSetupObj.getCupom() != null && !pagSetupObj.getCupom().getCodigo().equals(ultimoCodCupom)) {
            configurarExibicaoAlertaCupom(true, true, true);
            atualizarCategorias = true;
            ultimoCodCupom = pagSetupObj.getCupom().getCodigo();
        } else if(pagSetupObj.getCupom() == null && ultimoCodCupom != null) {
            configurarExibicaoAlertaCupom(true, false, true);
            atualizarCategorias = true;
            ultimoCodCupom = null;
        }

        // The chosen payment type must still be among the client's types; if not, it is replaced
        // by the default, or, when the chosen type already equals the default, by another listed
        // type.
        if(pagSetupObj.getTipoPagamento() != null && pagSetupObj.getTipoPagamento().getTipo() != null) {
            boolean encontrouTipoPg = false;

            for(TipoPagamentoObj tp : cliSetupObj.getTiposPagamento()) {
                if(pagSetupObj.getTipoPagamento().equals(tp)) {
                    encontrouTipoPg = true;
                    break;
                }
            }

            if(!encontrouTipoPg) {
                if(cliSetupObj.getTipoPagamentoDefault() != null && pagSetupObj.getTipoPagamento().equals(cliSetupObj.getTipoPagamentoDefault())) {
                    for(TipoPagamentoObj tp : cliSetupObj.getTiposPagamento()) {
                        if(!pagSetupObj.getTipoPagamento().equals(tp)) {
                            pagSetupObj.setTipoPagamento(tp);
                        }
                    }
                } else {
                    pagSetupObj.setTipoPagamento(cliSetupObj.getTipoPagamentoDefault());
                }
            }

            String nomeTipoPagamento, urlImagem;

            // For in-app card payment the stored card must still be among the saved cards, matched
            // by last digits; otherwise the main card is taken, and with no main card the payment
            // falls back to a non-card type.
            if (TipoPagamentoObj.CARTAO_APP.equals(pagSetupObj.getTipoPagamento().getTipo())) {
                ClienteCartoesObj cliCartoesObj = ClienteCartoesObj.getInstance(this);
                ClienteCartoesObj.CartaoObj[] listaCartoes = cliCartoesObj.getCartoes();

                boolean selecionarCartaoPrincipal = false;

                //Se o cartão selecionado não estiver mais na lista de cartões escolhe o principal
                if (pagSetupObj.getCartao() == null || pagSetupObj.getCartao().getUltimos_digitos() == null)
                    selecionarCartaoPrincipal = true;
                else {
                    selecionarCartaoPrincipal = true;
                    for (ClienteCartoesObj.CartaoObj cartao : listaCartoes) {
                        if (pagSetupObj.getCartao().getUltimos_digitos().equals(cartao.getUltimos_digitos())) {
                            selecionarCartaoPrincipal = false;
                            break;
                        }
                    }
                }

                if (selecionarCartaoPrincipal) {
                    if(cliCartoesObj.getCartaoPrincipal() != null) {
                        pagSetupObj.setCartaoObj(cliCartoesObj.getCartaoPrincipal());
                        selecionarCartaoPrincipal = false;
                    }
                }

                if (!selecionarCartaoPrincipal) {
                    // Label made of the card operator, four middle dots and the last digits.
                    nomeTipoPagamento = String.format("%s \u00b7\u00b7\u00b7\u00b7 %s", pagSetupObj.getCartao().getOperadora(), pagSetupObj.getCartao().getUltimos_digitos());
                    urlImagem = pagSetupObj.getCartao().getUrlIcone();
                } else { // Caso o cartão utilizado tenha sido excluído utiliza uma forma de pagamento que não seja cartão
                    if(cliSetupObj.getTipoPagamentoDefault() != null && TipoPagamentoObj.CARTAO_APP.equals(cliSetupObj.getTipoPagamentoDefault().getTipo())) {
                        for(TipoPagamentoObj tp : cliSetupObj.getTiposPagamento()) {
                            if(!TipoPagamentoObj.CARTAO_APP.equals(tp.getTipo())) {
                                pagSetupObj.setTipoPagamento(tp);
                            }
                        }
                    } else {
                        pagSetupObj.setTipoPagamento(cliSetupObj.getTipoPagamentoDefault());
                    }
                    nomeTipoPagamento = pagSetupObj.getTipoPagamento().getNome();
                    urlImagem = pagSetupObj.getTipoPagamento().getUrlIcone();
                }
            } else {
                nomeTipoPagamento = pagSetupObj.getTipoPagamento().getNome();
                urlImagem = pagSetupObj.getTipoPagamento().getUrlIcone();
            }

            //Atualiza o nome do meio de pagamento na tela
            if(pagSetupObj.getCupom() != null)
                nomeTipoPagamento += " + " + getString(R.string.cupom);

            txtNomeMetodoPagamento.setText(nomeTipoPagamento);

            // Discount payment types lead to the discount dialog, so the button reads as an
            // advance step; otherwise it names the selected category.
            if(pagSetupObj.getTipoPagamento().hasDesconto()){
                btnConfirmar.setText(R.string.mainbuttonAvancar);
            } else {
                if(novaSetupObj.getCategoriaObj() != null && !Util.ehVazio(novaSetupObj.getCategoriaObj().getNome())) {
                    btnConfirmar.setText(getString(R.string.confirmarCategoria, novaSetupObj.getCategoriaObj().getNome()));
                } else {
                    btnConfirmar.setText(R.string.confirmar);
                }
            }

            // The icon is cached under the MD5 of its URL. A cached bitmap is shown at once while
            // Glide reloads the URL; success stores the drawable if the cache does not already
            // hold it in memory, and failure hides the icon and deletes the entry.
            if (!Util.ehVazio(urlImagem)) {
                String urlHashMd5 = Util.md5(urlImagem);

                // Possívelmente já está em memória
                BitmapDrawable bitmapDrawable = drawableCache.getDrawable(urlHashMd5);
                if(bitmapDrawable != null) {
                    imgMetodoPagamento.setVisibility(View.VISIBLE);
                    imgMetodoPagamento.setImageDrawable(bitmapDrawable);
                }

                Glide
                        .with(this)
                        .asDrawable()
                        .load(Uri.parse(urlImagem))
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                                imgMetodoPagamento.setVisibility(View.VISIBLE);
                                imgMetodoPagamento.setImageDrawable(drawable);
                                if(!drawableCache.isDrawableEmMemoria(urlHashMd5))
                                    drawableCache.salvarDrawable(urlHashMd5, drawable);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) { }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                imgMetodoPagamento.setVisibility(View.GONE);
                                drawableCache.apagarDrawable(urlHashMd5);
                            }
                        });
            } else {
                imgMetodoPagamento.setVisibility(View.GONE);
            }
        } else {
            CrashUtil.log("Método de pagamento nulo");
        }

        // May start a reverse geocode that disables the confirm button until the origin gets an
        // address.
        atualizarEnderecoOrigem();

        // The map is not redrawn while the schedule panel has the map objects hidden;
        // configurarJanelaAgendamento shows them again when it closes.
        if(clAgendamento.getVisibility() != View.VISIBLE) {
            atualizarMapa();
        }

        // A change in origin or in the number of stops forces a new estimate. Otherwise each stop
        // is checked: a stop that lost its position while its snapshot is not 0,0, or any changed
        // coordinate, also forces one. Example: moving stop 1 changes its latitude and prices are
        // requested again.
        if(ultimaLatPartida != novaSetupObj.getEnderecoOrigem().getLat() ||
                ultimaLngPartida != novaSetupObj.getEnderecoOrigem().getLng() ||
                ultimaLatParadas.length != novaSetupObj.getListaParadas().size()) {
            atualizarUltimosEnderecos();
            atualizarCategorias = true;
        } else {
            for(int i = 0; i < novaSetupObj.getListaParadas().size(); i++) {
                EnderecoObj e = novaSetupObj.getListaParadas().get(i);
                if((e.getLatLng() == null && (ultimaLatParadas[i] != 0d || ultimaLngParadas[i] != 0d)) ||
                        (e.getLat() != null && ultimaLatParadas[i] != e.getLat()) ||
                        (e.getLng() != null && ultimaLngParadas[i] != e.getLng())) {
                    atualizarUltimosEnderecos();
                    atualizarCategorias = true;
                    break;
                }
            }
        }

        // A new request ends in atualizarView and atualizarCategorias from its callback; otherwise
        // the current prices are only redrawn.
        if(atualizarCategorias) {
            enviarService(false);
        } else {
            atualizarCategorias();
        }
    }

    /**
     * Does nothing while no categories are known. The sheet layout depends on the count: one
     * category hides the header and shows the optional items inline; more than one fills the
     * sheet; more than MAX_CATEGORIAS_VISIVEIS collapses it with the handle shown.
     */
    private void atualizarCategorias() {
        if (!Util.ehVazio(categorias)) {
            //configurar bottomsheet
            int tamanhoCategorias = categorias.length;

            if(tamanhoCategorias <= MAX_CATEGORIAS_VISIVEIS) {
                bottomSheetBehavior.setDraggable(false);
                viewBottomSheetHandler.setVisibility(View.INVISIBLE);

                // With a single category the list wraps its content and is detached from the
                // bottom, so the sheet fits just that row.
                if(tamanhoCategorias == 1) {
                    clBottomSheetHeader.setVisibility(View.GONE);
                    clOpcionais.setVisibility(View.VISIBLE);
                    viewSpacingOpcionais.setVisibility(View.VISIBLE);
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) recyclerCategorias.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                    params.constrainedHeight = false;
                    recyclerCategorias.setLayoutParams(params);
                }
            } else {
                // More categories than fit: the sheet starts collapsed with the compact header,
                // and the state callback enables dragging.
                configurarBottomSheetHeader(false);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            if(tamanhoCategorias > 1) {
                clBottomSheetHeader.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) recyclerCategorias.getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                params.constrainedHeight = true;
                recyclerCategorias.setLayoutParams(params);
            }

            String tipoPagamento = pagSetupObj.getTipoPagamento().getTipo();
            final EstimativaCategoriaView[] estimativaCategoriaViews = new EstimativaCategoriaView[tamanhoCategorias];
            int catSelecIndex = -1;

            // With nothing selected the first category is chosen, so the loop below always finds a
            // selection when the id is present.
            if(novaSetupObj.getCategoriaObj() == null) configurarCategoria(categorias[0]);

            for (int k = 0; k < tamanhoCategorias; k++) {
                // Finds the selected category by id in the new list and re-applies it, since the
                // category object from the new response replaces the old one with fresh prices.
                if(novaSetupObj.getCategoriaObj() != null && categorias[k].getId().equals(novaSetupObj.getCategoriaObj().getId())) {
                    configurarCategoria(categorias[k]);
                    catSelecIndex = k;
                }

                String idCategoria = categorias[k].getId();

                //Impacta na exibicao no onclick
                estimativaCategoriaViews[k] = new EstimativaCategoriaView(categorias[k], tipoPagamento, v -> {
                    // Clicks during settling are ignored so a selection cannot race the sheet
                    // animation; the collapse is posted so it runs after the click has been
                    // handled.
                    if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) return;
                    //Fecha o bottomSheet
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    });
                    int novaPosicao = -1;

                    for(int j = 0; j < tamanhoCategorias; j++) {
                        if(idCategoria.equals(categorias[j].getId())) novaPosicao = j;
                    }

                    // Falls back to the first category and logs when the captured id is no longer
                    // in the list.
                    if(novaPosicao < 0) {
                        CrashUtil.logException(new Exception("Id da categoria selecionada na lista não foi encontrado."));
                        novaPosicao = 0;
                    }

                    // A pick made from the expanded sheet rebuilds the order so a category at
                    // index 3 or beyond moves to the top and stays visible after collapsing; a
                    // pick while collapsed keeps the current order.
                    if(bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                        categoriasViewList = new ArrayList<>(Arrays.asList(estimativaCategoriaViews));
                        if(novaPosicao >= MAX_CATEGORIAS_VISIVEIS) {
                            categoriasViewList.add(0, categoriasViewList.remove(novaPosicao) );
                        }
                    }

                    configurarCategoria(categorias[novaPosicao]);
                    estimativaCategoriaAdapter = new EstimativaCategoriaAdapter(EstimativasCategoriasActivity.this,
                            categoriasViewList,
                            siglaMoeda,
                            idCategoria,
                            this::configurarBottomSheetHeight
                    );
                    recyclerCategorias.setAdapter(estimativaCategoriaAdapter);
                });
            }

            // If the previous selection is not among the new categories, the first one is
            // selected.
            if(catSelecIndex < 0) {
                configurarCategoria(categorias[0]);
                catSelecIndex = 0;
            }

            // Example with five categories and the selection at index 4: the list shown is
            // categories 4, 0, 1, 2, 3, so the chosen one is visible in the collapsed sheet.
            categoriasViewList = new ArrayList<>(Arrays.asList(estimativaCategoriaViews));
            if(catSelecIndex >= MAX_CATEGORIAS_VISIVEIS) {
                categoriasViewList.add(0, categoriasViewList.remove(catSelecIndex));
            }

            // The adapter marks the selected id and reports a height through
            // configurarBottomSheetHeight, which becomes the base of the sheet peek height.
            estimativaCategoriaAdapter = new EstimativaCategoriaAdapter(EstimativasCategoriasActivity.this,
                    categoriasViewList,
                    siglaMoeda,
                    novaSetupObj.getCategoriaObj().getId(),
                    this::configurarBottomSheetHeight
            );
            recyclerCategorias.setAdapter(estimativaCategoriaAdapter);
        }
    }

    /**
     * Stores the selection in the new-request setup, refreshes the dynamic-pricing label for it
     * and keeps categoriaId as the numeric form of its id; Integer.parseInt throws on a
     * non-numeric id.
     */
    private synchronized void configurarCategoria(CategoriaObj categoriaObj) {
        novaSetupObj.setCategoriaObj(categoriaObj);
        configurarViewDinamicaAtiva(true);
        if(categoriaObj != null && !Util.ehVazio(categoriaObj.getId())) categoriaId = Integer.parseInt(categoriaObj.getId());
        else categoriaId = null;
        if(pagSetupObj.getTipoPagamento() != null && pagSetupObj.getTipoPagamento().hasDesconto()) {
            btnConfirmar.setText(R.string.mainbuttonAvancar);
        } else if(categoriaObj != null && categoriaObj.getNome() != null) {
            btnConfirmar.setText(getString(R.string.confirmarCategoria, categoriaObj.getNome()));
        } else {
            btnConfirmar.setText(R.string.confirmar);
        }
    }

    /**
     * Called with true when the sheet is collapsed or its peek changes, and with false to hide the
     * label and stop the alternation.
     */
    private void configurarViewValorPendente(boolean alteracaoHeight) {
        if(valorPendenteRunnable == null) {
            valorPendenteRunnable = new Runnable() {
                @Override
                public
                void run() {
                    if(valorPendente == null || valorPendente == 0f) {
                        txtValorPendente.setVisibility(View.GONE);
                    } else {
                        if(dinamicaAtiva) {
                            txtValorPendente.setText(String.format(Locale.getDefault(), getString(R.string.valorPendenteIncluso), siglaMoeda, valorPendente));
                            txtValorPendente.setVisibility(txtValorPendente.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                            handler.postDelayed(valorPendenteRunnable, INTERVALO_VALOR_PENDENTE_MS);
                        } else {
                            txtValorPendente.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };
        }

        // The label sits right above the sheet's peek. With dynamic pricing it starts hidden and
        // the runnable alternates it with the dynamic-pricing label; otherwise it stays visible
        // and the map padding is refreshed after layout to include it.
        if(alteracaoHeight && valorPendente != null && valorPendente > 0f) {
            txtValorPendente.setText(String.format(Locale.getDefault(), getString(R.string.valorPendenteIncluso), siglaMoeda, valorPendente));
            txtValorPendente.setTranslationY(bottomSheetBehavior.getPeekHeight() * -1f);
            //Com a dinâmica ativa alterna com a informacao de dinamica
            if(dinamicaAtiva) {
                txtValorPendente.setVisibility(View.GONE);
                if (!handler.hasCallbacks(valorPendenteRunnable))
                    handler.postDelayed(valorPendenteRunnable, INTERVALO_VALOR_PENDENTE_MS);
            } else {
                txtValorPendente.setVisibility(View.VISIBLE);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshMapPaddings();
                    }
                });
            }

            ajustarPosicaoBotoesMapa();
        } else {
            txtValorPendente.setVisibility(View.GONE);
            handler.removeCallbacks(valorPendenteRunnable);
        }
    }

    /**
     * The label is shown only when asked and the selected category has dynamic pricing; the result
     * is stored in dinamicaAtiva, which the pending-value runnable, map padding and button
     * positions read.
     */
    private synchronized void configurarViewDinamicaAtiva(boolean alterarHeight) {
        boolean configDinamica = alterarHeight && novaSetupObj.getCategoriaObj() != null && novaSetupObj.getCategoriaObj().isDinamicaAreaAtiva();

        if(configDinamica && txtDinamicaAtiva.getVisibility() != View.VISIBLE) txtDinamicaAtiva.setVisibility(View.VISIBLE);
        // A label never moved yet is first placed at its hidden position, so the animation below
        // slides it up from behind the sheet.
        if(configDinamica && txtDinamicaAtiva.getTranslationY() == 0) txtDinamicaAtiva.setTranslationY(-1f * bottomSheetBehavior.getPeekHeight() + txtDinamicaAtiva.getHeight());

        dinamicaAtiva = configDinamica;
        // Shown at minus the peek height, right above the sheet; hidden at minus peek plus its own
        // height, tucked behind the sheet. Example: peek 700 px and label 60 px give -700 shown
        // and -640 hidden.
        txtDinamicaAtiva.animate().translationY(configDinamica ? -1f * bottomSheetBehavior.getPeekHeight() : (-1f * bottomSheetBehavior.getPeekHeight() + txtDinamicaAtiva.getHeight()));
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshMapPaddings();
            }
        });

        ajustarPosicaoBotoesMapa();
    }

    /**
     * Peek height is the adapter's height plus either 60dp for a single category or the header
     * height plus 5dp. Example: 600 px of rows, 120 px header and density 3 give 600 + 120 + 15 =
     * 735 px.
     */
    private synchronized void configurarBottomSheetHeight(int height) {
        if(bottomSheetHeaderHeight < 0) return;
        final float variacaoHeader = 5f;
        float density = getResources().getDisplayMetrics().density;

        final int peekHeight = (int) (categorias != null && categorias.length == 1 ?
                        (height + getResources().getDimension(R.dimen.dimen_60dp)) : (height + (bottomSheetHeaderHeight + density * variacaoHeader)));

        // Applied on a later handler turn with animation; the two labels are re-placed there
        // because their positions depend on the new peek height.
        handler.post(new Runnable() {
            @Override
            public void run() {
                bottomSheetBehavior.setPeekHeight(peekHeight, true);
                configurarViewDinamicaAtiva(true);
                configurarViewValorPendente(true);
            }
        });

        if(novaSetupObj.getEnderecoDestino() == null || novaSetupObj.getEnderecoDestino().getLatLng() == null)
            clSemDestino.setVisibility(View.VISIBLE);
        else clSemDestino.setVisibility(View.GONE);

        ajustarPosicaoBotoesMapa();
    }

    //Alterna o cabeçalho do bottomsheet entre expandido e recolhido
    private synchronized void configurarBottomSheetHeader(boolean expandido) {
        // One category or none has no header to switch, and the header stays hidden in that case.
        if(categorias == null || categorias.length <= 1) return;

        int marginPadding = (int) getResources().getDimension(R.dimen.categorias_margin);

        bsBtnVoltar.setVisibility(expandido? View.VISIBLE: View.GONE);
        clOpcionaisHeader.setVisibility(expandido? View.GONE: View.VISIBLE);
        viewBottomSheetHandler.setVisibility(expandido? View.GONE: categorias.length <= MAX_CATEGORIAS_VISIVEIS? View.INVISIBLE: View.VISIBLE);
        viewSpacingOpcionais.setVisibility(expandido? View.VISIBLE: View.GONE);
        clOpcionais.setVisibility(expandido? View.VISIBLE: View.GONE);
        // Expanded, the sheet covers the status bar, so the header top padding adds the inset;
        // collapsed, the bottom padding shrinks to 8dp.
        clBottomSheetHeader.setPadding(
                marginPadding,
                expandido? insetStatusBar + marginPadding: marginPadding,
                marginPadding,
                expandido? marginPadding : (int) getResources().getDimension(R.dimen.dimen_8dp)
        );
        //Baixar ou aumentar texto
        txtTitleBottomSheet.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(expandido? R.dimen.categorias_title_size: R.dimen.categoria_selecionada_text_size ));
        btnConfirmar.setVisibility(expandido? View.GONE: View.VISIBLE);

        // Only the expanded sheet lets the list scroll; the list is returned to its first row on
        // every switch.
        scrollTravavelLayoutManager.setScrollAtivoY(expandido);
        recyclerCategorias.setNestedScrollingEnabled(expandido);

        scrollTravavelLayoutManager.scrollToPositionWithOffset(0, 0);
    }

    /**
     * exibir shows the picker panel in place of the sheet and hides the map objects and gestures;
     * agendados sets which of txtAgora and txtAgendar looks selected and shows the chosen date
     * when one exists.
     */
    private synchronized void configurarJanelaAgendamento(boolean exibir, boolean agendados) {
        //Configurando as opções do Agendamento
        clBottomSheet.setVisibility(exibir? View.GONE: View.VISIBLE);
        btnConfirmar.setVisibility(exibir? View.INVISIBLE: View.VISIBLE);
        clAgendamento.setVisibility(exibir? View.VISIBLE: View.GONE);

        txtAgora.setTypeface(ResourcesCompat.getFont(this, agendados? R.font.source_sans_pro: R.font.source_sans_pro_semibold));
        txtAgendar.setTypeface(ResourcesCompat.getFont(this, agendados? R.font.source_sans_pro_semibold: R.font.source_sans_pro));

        txtAgora.setTextColor(ContextCompat.getColor(this, agendados? R.color.solid_black: R.color.white));
        txtAgendar.setTextColor(ContextCompat.getColor(this, agendados? R.color.white: R.color.solid_black));
        // The selector image slides by its own width under txtAgendar in scheduled mode and back
        // to 0 under txtAgora; only the option not selected is clickable.
        imgSeletorAgendamento.animate().translationX(agendados? imgSeletorAgendamento.getWidth(): 0f);
        txtAgora.setClickable(agendados);
        txtAgendar.setClickable(!agendados);

        // Scheduled rides hide the dynamic-pricing label; it is then re-evaluated only when the
        // panel is closed.
        if(agendados) txtDinamicaAtiva.setVisibility(View.GONE);
        configurarViewDinamicaAtiva(!exibir);

        if(agendados && dataHoraAgendamento != null) {
            txtDataHoraAgendamento.setVisibility(View.VISIBLE);
            txtDataHoraAgendamento.setText(getDataHoraAjustada(dataHoraAgendamento));
        } else {
            txtDataHoraAgendamento.setVisibility(View.GONE);
        }

        // Header, GPS and no-destination buttons are hidden while the panel is open; the
        // no-destination button returns only when there is still no destination position.
        clHeader.setVisibility(exibir ? View.INVISIBLE : View.VISIBLE);
        clGps.setVisibility(!exibir ? View.VISIBLE : View.INVISIBLE);
        clSemDestino.setVisibility(!exibir && (novaSetupObj.getEnderecoDestino() == null || novaSetupObj.getEnderecoDestino().getLatLng() == null) ? View.VISIBLE : View.GONE);

        //Mapa
        getGoogleMapController().getUiSettings().setAllGesturesEnabled(!exibir);
        // The GPS spinner is stopped so it does not run while the map objects are hidden.
        mostrarLocalizando(false);
        configurarExibicaoMarcadores(!exibir);
    }

    //Exibe o alerta informando a adição ou remoção do cupom com uma animacao
    private synchronized void configurarExibicaoAlertaCupom(boolean exibir, boolean adicionandoCupom, boolean efeitoElastico) {
        //Configura a animacao
        if(efeitoElastico) {
            // The alert slides down by twice the alert dimension, animated over
            // ANIMACAO_CUPOM_TRANSICAO_MS or placed at once when efeitoElastico is false.
            clAlertaCupom.animate().translationY(exibir ? (int) (2f * getResources().getDimension(R.dimen.modal_notificacao_alerta)) : 0f).setDuration(ANIMACAO_CUPOM_TRANSICAO_MS).setListener(null);
        } else {
            clAlertaCupom.setTranslationY(exibir ? (int) (2f * getResources().getDimension(R.dimen.modal_notificacao_alerta)) : 0f);
        }

        // The header is hidden while the alert takes its place; the confirm icon shows only when a
        // coupon was added. A hide is scheduled after ANIMACAO_CUPOM_DURACAO_MS.
        if(exibir) {
            //header fica invisivel se o alerta estiver sendo exibido
            clHeader.setVisibility(View.GONE);
            txtAlertTitle.setText(adicionandoCupom ? R.string.cupomAdicionado : R.string.cupomExcluido);
            clAlertaCupom.setVisibility(View.VISIBLE);
            imgAlertConfirmar.setVisibility(adicionandoCupom ? View.VISIBLE : View.GONE);

            handler.postDelayed(() -> configurarExibicaoAlertaCupom(false, false, true), ANIMACAO_CUPOM_DURACAO_MS);
        } else {
            // Without animation the alert is reset at once to hidden, unmoved and opaque, ready
            // for the next display.
            if(!efeitoElastico) {
                clHeader.setVisibility(View.VISIBLE);
                clAlertaCupom.setVisibility(View.GONE);
                clAlertaCupom.setTranslationY(0f);
                clAlertaCupom.setAlpha(1f);
            } else if(clAlertaCupom.getVisibility() == View.VISIBLE){
                // With animation it fades over ANIMACAO_CUPOM_TRANSICAO_MS and is reset when the
                // fade ends or is cancelled, unless the activity was destroyed meanwhile.
                clAlertaCupom.animate().alpha(0f).setDuration(ANIMACAO_CUPOM_TRANSICAO_MS).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if(isDestroyed()) return;
                        clHeader.setVisibility(View.VISIBLE);
                        clAlertaCupom.setVisibility(View.GONE);
                        clAlertaCupom.setTranslationY(0f);
                        clAlertaCupom.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if(isDestroyed()) return;
                        clHeader.setVisibility(View.VISIBLE);
                        clAlertaCupom.setVisibility(View.GONE);
                        clAlertaCupom.setTranslationY(0f);
                        clAlertaCupom.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }
    }

    private synchronized void ajustarPosicaoBotoesMapa() {
        // The GPS and no-destination buttons sit above the sheet peek, and additionally above the
        // label height when the dynamic-pricing or pending-value label is in use.
        if(dinamicaAtiva || (valorPendente != null && valorPendente > 0f) ) {
            clGps.animate().translationY(-bottomSheetBehavior.getPeekHeight() - txtDinamicaAtiva.getHeight());
            if(clSemDestino.getVisibility() == View.VISIBLE) {
                clSemDestino.animate().translationY(-bottomSheetBehavior.getPeekHeight() - txtDinamicaAtiva.getHeight());
            }
        } else {
            clGps.animate().translationY(-bottomSheetBehavior.getPeekHeight());
            if(clSemDestino.getVisibility() == View.VISIBLE) {
                clSemDestino.animate().translationY(-bottomSheetBehavior.getPeekHeight());
            }
        }
    }

    /**
     * Sends origin, stops, schedule date and time and coupon code for pricing. The service and its
     * callback are created once and reused, so later calls only change the progress flag and the
     * request body.
     */
    private void enviarService(boolean exibirProgresso) {
        EstimativasCategoriasObj obj = new EstimativasCategoriasObj();

        obj.setClienteId(cliSetupObj.getClienteID());
        obj.setLatPartida(novaSetupObj.getEnderecoOrigem().getLat() != null ? novaSetupObj.getEnderecoOrigem().getLat().toString() : null);
        obj.setLngPartida(novaSetupObj.getEnderecoOrigem().getLng() != null ? novaSetupObj.getEnderecoOrigem().getLng().toString() : null);
        obj.setLatlngParadas(novaSetupObj.getListaParadas());

        // The schedule date and time are part of the pricing request, which is why the first
        // schedule confirmation requests prices again.
        if(this.dataHoraAgendamento != null) {
            obj.setData(Util.getSQLDate(dataHoraAgendamento));
            obj.setHora(Util.getStrTime(dataHoraAgendamento));
        }
        if(pagSetupObj.getCupom() != null) {
            obj.setCodigoCupom(pagSetupObj.getCupom().getCodigo());
        }

        if(service == null) {
            service = new EstimativasCategoriasService(this, new ICallback2() {
                @Override
                public void callback(String msgErro, Serializable objSerializable, boolean errorConnection) {
                    // Stays true for a missing or unsuccessful response, so the fallback and error
                    // display run once in either case.
                    boolean doCancelCallback = true;
                    if (objSerializable != null) {
                        EstimativasCategoriasObj estimativasCategoriasObj = (EstimativasCategoriasObj) objSerializable;

                        if (estimativasCategoriasObj.isSuccess()) {
                            doCancelCallback = false;
                            qtdTentativasErros = 0;
                            btnConfirmar.setEnabled(true);

                            // Distance and minutes are used only as a pair; if either text is
                            // empty both become null, and the destination label then omits them.
                            if (!Util.ehVazio(estimativasCategoriasObj.getResponse().getEstimativaKm()) &&
                                    !Util.ehVazio(estimativasCategoriasObj.getResponse().getEstimativaMinutos())) {
                                estimativaKm = Float.parseFloat(estimativasCategoriasObj.getResponse().getEstimativaKm());
                                estimativaMinutos = Integer.parseInt(estimativasCategoriasObj.getResponse().getEstimativaMinutos());
                            } else {
                                estimativaKm = null;
                                estimativaMinutos = null;
                            }

                            if (!Util.ehVazio(estimativasCategoriasObj.getResponse().getSolicitacaoValorDetalhes())) {
                                EstimativaCorridaObj.SolicitacaoValorDetalhe[] valores = estimativasCategoriasObj.getResponse().getSolicitacaoValorDetalhes();
                                solicitacaoPendenciasIds = new String[valores.length];
                                for (int i = 0; i < valores.length; i++) {
                                    solicitacaoPendenciasIds[i] = valores[i].getId();
                                }
                            } else {
                                solicitacaoPendenciasIds = null;
                            }

                            // Estimate id, pending value, the client setup and the filters are
                            // replaced from the response; filtrosSetupObj becomes a new object
                            // built from the response's filters.
                            estimativaId = estimativasCategoriasObj.getResponse().getEstimativaId();
                            valorPendente = estimativasCategoriasObj.getResponse().getValorPendente();
                            cliSetupObj.carregarFromEstimativaCategoriasObj(EstimativasCategoriasActivity.this, estimativasCategoriasObj);
                            filtrosSetupObj = FiltrosSolicitacaoSetupObj.carregar(EstimativasCategoriasActivity.this, estimativasCategoriasObj.getResponse().getFiltrosSolicitacao());

                            // Keeps the payment type in step with the default from the reloaded
                            // client setup when none is set or the current one has the same type
                            // code.
                            if(pagSetupObj.getTipoPagamento() == null || pagSetupObj.getTipoPagamento().getTipo().equals(cliSetupObj.getTipoPagamentoDefault().getTipo()))
                                pagSetupObj.setTipoPagamento(cliSetupObj.getTipoPagamentoDefault());

                            siglaMoeda = estimativasCategoriasObj.getResponse().getSiglaMoeda();
                            categorias = estimativasCategoriasObj.getResponse().getCategorias();
                            cliSetupObj.salvar(EstimativasCategoriasActivity.this);
                            // The snapshot is taken before atualizarView, so that call normally
                            // finds no address change and redraws the list from these categories
                            // without sending another request.
                            atualizarUltimosEnderecos();
                            atualizarView();
                            configurarViewDinamicaAtiva(true);
                            configurarViewValorPendente(true);
                        }
                    }

                    // On failure the stored categories are used with their estimates cleared, so
                    // the list still shows names without prices, and then the error with its retry
                    // counter is shown.
                    if(doCancelCallback) {
                        if(!Util.ehVazio(cliSetupObj.getCategorias()) ) {
                            //Zera os valores das categorias
                            for (CategoriaObj cat : cliSetupObj.getCategorias()) {
                                cat.setEstimativaPagamentos(null);
                                cat.setDinamicaAreaAtiva(false);
                                cat.setEstimativaOriginal(null);
                            }
                            valorPendente = null;
                            estimativaId = null;
                            categorias = cliSetupObj.getCategorias();
                            atualizarCategorias();
                            cliSetupObj.salvar(EstimativasCategoriasActivity.this);
                        }

                        // A connection failure shows the no-internet text; otherwise the service
                        // message, or the generic text when it is empty.
                        exibirErroEstimativas(errorConnection ? getString(R.string.internetNOK) : msgErro);
                    }
                }
            });

            //So exibe o erro nesse caso aqui
            service.setShowError(false);
        }

        // Only retries from the error dialog show progress; the automatic requests run silently.
        service.setShowProgress(exibirProgresso);

        // A false return from enviar is handled like a connection failure and counts toward the
        // retry limit.
        if(!service.enviar(obj)) {
            exibirErroEstimativas(getString(R.string.internetNOK));
        }
    }

    /**
     * Each call counts one failure. Example: the first shows a retry labelled with 2 left, the
     * second with 1 left, and the third offers only going back, which finishes the activity.
     */
    private void exibirErroEstimativas(String erro) {
        String mensagem = Util.ehVazio(erro)? getString(R.string.erroObterCategoriasEstimativas): erro;

        CrashUtil.logException(new Exception("Erro ao obter estimativas: " + mensagem));

        qtdTentativasErros++;

        if(qtdTentativasErros < QTD_MAX_TENTATIVAS_ERRO) {
            ModalBottomSheet.show(
                    this,
                    getString(R.string.aviso),
                    mensagem,
                    0,
                    0,
                    getString(R.string.tentarNovamente) + " (" + (QTD_MAX_TENTATIVAS_ERRO - qtdTentativasErros) + ")",
                    () -> enviarService(true),
                    getString(R.string.voltarParaTelaInicial),
                    this::finish,
                    false,
                    null
            );
        } else {
            ModalBottomSheet.show(
                    this,
                    getString(R.string.aviso),
                    mensagem,
                    0,
                    View.GONE,
                    getString(R.string.voltarParaTelaInicial),
                    this::finish,
                    null,
                    null,
                    false,
                    null
            );
        }
    }

    /**
     * Opens the filters screen with the observation field included; onResume then recounts the
     * active options and requests prices if needed.
     */
    private void abrirTelaOpcionais() {
        Intent it = new Intent(EstimativasCategoriasActivity.this, FiltrosActivity.class);
        it.putExtra(FiltrosActivity.INTENT_MOSTRAR_OBSERVACAO, true);
        startActivity(it);
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
    }

    //Permite que o usuário selecione o desconto para utilizar
    private void exibirDescontoDialog() {
        // Returns without showing anything when no category is selected or it has no estimates for
        // the current payment type.
        if(novaSetupObj.getCategoriaObj() == null || novaSetupObj.getCategoriaObj().getEstimativaPagamentos(pagSetupObj.getTipoPagamento().getTipo()) == null) return;

        final CategoriaObj.EstimativaPagamentoObj[] descontoArr = novaSetupObj.getCategoriaObj().getEstimativaPagamentos(pagSetupObj.getTipoPagamento().getTipo());

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_CustomDialogTxm);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.txm_dialog, null);

        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();

        TextView title = dialogView.findViewById(R.id.title);
        title.setTypeface(Util.getCustomFontNextHeavy(this));
        title.setText(R.string.desconto_dialog_title);

        TextView message = dialogView.findViewById(R.id.message);
        message.setVisibility(View.VISIBLE);
        message.setTypeface(Util.getCustomFontMedium(this));
        message.setText(R.string.desconto_dialog_subtitle);

        Button btnOK = dialogView.findViewById(R.id.btnOK);

        btnOK.setTypeface(Util.getCustomFontBold(this));
        StyleUtil.drawThemeColoredButton(this, btnOK);
        btnOK.setText(getString(R.string.confirmarCategoria, novaSetupObj.getCategoriaObj().getNome()));

        Button btnCancelar = dialogView.findViewById(R.id.btnCancelar);
        btnCancelar.setTypeface(Util.getCustomFontBold(this));

        dialogView.findViewById(R.id.viewButton).setVisibility(View.VISIBLE);

        // Preselects the discount whose percentage matches the one already chosen; with no match
        // the confirm button stays disabled until a row is picked.
        int defaultIndex = -1;

        if(pagSetupObj.getDesconto() != null) {
            for (int i = 0; i < descontoArr.length; i++) {
                if(pagSetupObj.getDesconto().getPercDesconto().equals(descontoArr[i].getPercDesconto())) {
                    defaultIndex = i;
                    break;
                }
            }
        }

        if (defaultIndex == -1) {
            btnOK.setEnabled(false);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = (int) getResources().getDimension(R.dimen.dimen_12dp);
        params.leftMargin = (int) getResources().getDimension(R.dimen.dimen_12dp);
        params.bottomMargin = 0;

        final DescontoAdapter listAdapter = new DescontoAdapter(this, R.layout.item_desconto_row, descontoArr, defaultIndex, true, siglaMoeda);
        ListView list = dialogView.findViewById(R.id.list);
        list.setLayoutParams(params);
        list.setAdapter(listAdapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setVisibility(View.VISIBLE);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public
            void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is used as the index into descontoArr; the picked discount goes into
                // the payment setup and the row is marked as selected.
                pagSetupObj.setDesconto(descontoArr[(int)id]);

                //Update Ui
                listAdapter.setSelectedIndex((int) id);
                listAdapter.notifyDataSetChanged();
                btnOK.setEnabled(true);
            }
        });

        // The request is sent after the platform's short animation time, letting the button press
        // show before the dialog closes.
        final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public
                    void run() {
                        finalizarSolicitacao();
                        alertDialog.dismiss();
                    }
                }, duration);
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                // Cancel only dismisses after the same delay, if the dialog is still showing.
                v.postDelayed(new Runnable() {
                    @Override
                    public
                    void run() {
                        if (alertDialog.isShowing()) alertDialog.dismiss();
                    }
                }, duration);
            }
        });

        alertDialog.show();
    }

    /**
     * Records the current origin and stop coordinates for the change check in atualizarView. An
     * origin without position leaves the old values; a stop without position is stored as 0,0 so
     * the arrays keep the list's size.
     */
    private void atualizarUltimosEnderecos() {
        if (novaSetupObj.getEnderecoOrigem() != null
                && novaSetupObj.getEnderecoOrigem().getLatLng() != null) {
            ultimaLatPartida = novaSetupObj.getEnderecoOrigem().getLat();
            ultimaLngPartida = novaSetupObj.getEnderecoOrigem().getLng();
        }

        if (novaSetupObj.getListaParadas() != null) {
            ultimaLatParadas = new double[novaSetupObj.getListaParadas().size()];
            ultimaLngParadas = new double[novaSetupObj.getListaParadas().size()];
            for (int i = 0; i < novaSetupObj.getListaParadas().size(); i++) {
                if(novaSetupObj.getListaParadas().get(i).getLatLng() != null) {
                    ultimaLatParadas[i] = novaSetupObj.getListaParadas().get(i).getLat();
                    ultimaLngParadas[i] = novaSetupObj.getListaParadas().get(i).getLng();
                } else {
                    ultimaLatParadas[i] = 0d;
                    ultimaLngParadas[i] = 0d;
                }
            }
        }
    }

    //Remove os 3 últimos caracteres da data-hora
    private String getDataHoraAjustada(Date date) {
        // Drops the last three characters of the text from Util.getStrDataHora. A text of three
        // characters or fewer is logged and returned unchanged.
        String dataHoraAjustada = Util.getStrDataHora(date);

        //Para remover os ultimos digitos
        if(dataHoraAjustada.length() > 3) {
            dataHoraAjustada = dataHoraAjustada.substring(0, dataHoraAjustada.length() - 3);
        } else {
            CrashUtil.log("Erro no retorno da data-hora: " + dataHoraAjustada);
        }

        return dataHoraAjustada;
    }

    /**
     * Builds the request from the client, address, payment and estimate state, then sends it to
     * the scheduling service when a date is set or to the ride service otherwise. Validation
     * failures show a message and return before anything is sent.
     */
    private void finalizarSolicitacao() {
        SolicitacaoBaseObj.SolicitacaoObj solicitacaoObj = new SolicitacaoBaseObj().new SolicitacaoObj();

        //Verificando se o recurso foi liberado
        if(dataHoraAgendamento != null) {
            // Scheduling may have been disabled by the last estimate response, which reloads the
            // client setup; the schedule is then dropped and the panel hidden.
            if (!cliSetupObj.isPermitidoAgendarCorrida()) {
                Util.showMessageAviso(this, R.string.agendamentoIndisponivel);
                removerAgendamento();
                clAgendamento.setVisibility(View.GONE);
                return;
            }
            solicitacaoObj.setData(Util.getSQLDate(dataHoraAgendamento));
            solicitacaoObj.setHora(Util.getStrTime(dataHoraAgendamento));
            // A scheduled time already passed is rejected before the request is built.
            if (dataHoraAgendamento.getTime() <= System.currentTimeMillis()) {
                Util.showMessageAviso(this, R.string.dataAgendamentoInvalida);
                removerAgendamento();
                return;
            }
        } else {
            solicitacaoObj.setData(null);
            solicitacaoObj.setHora(null);
        }

        // Driver-gender, animal and parcel preferences are always sent as false; the active
        // filters carry the passenger's options.
        solicitacaoObj.setCliente_id(cliSetupObj.getClienteID());
        solicitacaoObj.setNome_passageiro(cliSetupObj.getNome());
        solicitacaoObj.setTelefone_passageiro(cliSetupObj.getTelefone());
        solicitacaoObj.setObservacao(novaSetupObj.getObservacao());
        solicitacaoObj.setMotorista_mulher(false);
        solicitacaoObj.setAceita_animais(false);
        solicitacaoObj.setAceita_encomendas(false);
        //Preenche os filtros de solicitacao
        solicitacaoObj.setFiltros_solicitacao(filtrosSetupObj.getFiltrosAtivos());

        //endereço de partida
        solicitacaoObj.setEndereco_partida(novaSetupObj.getEnderecoOrigem().recuperarLogradouroComNumero());

        if (!Util.ehVazio(novaSetupObj.getEnderecoOrigem().getApelido()))
            solicitacaoObj.setApelido_endereco_partida(novaSetupObj.getEnderecoOrigem().getApelido());

        if (!Util.ehVazio(taxistaEspecificado))
            solicitacaoObj.setTaxista_id(taxistaEspecificado);

        solicitacaoObj.setComplemento_partida(novaSetupObj.getEnderecoOrigem().getComplemento());
        // When the origin has no district the city name is sent in its place.
        solicitacaoObj.setBairro_partida(Util.ehVazio(novaSetupObj.getEnderecoOrigem().getBairro()) ? novaSetupObj.getEnderecoOrigem().getCidade() : novaSetupObj.getEnderecoOrigem().getBairro());
        solicitacaoObj.setNome_cidade_partida(novaSetupObj.getEnderecoOrigem().getCidade());
        solicitacaoObj.setNome_uf_partida(novaSetupObj.getEnderecoOrigem().getUf());
        solicitacaoObj.setLat_partida(novaSetupObj.getEnderecoOrigem().getLat());
        solicitacaoObj.setLng_partida(novaSetupObj.getEnderecoOrigem().getLng());
        solicitacaoObj.setCep_partida(novaSetupObj.getEnderecoOrigem().getCep());
        solicitacaoObj.setEndereco_partida_provider(novaSetupObj.getEnderecoOrigem().getProvider());

        // Logs an analytics event when the origin is still the one taken from GPS.
        if(novaSetupObj.getEnderecoOrigem().isFromGPS()) {
            Util.logFAEvent(mFirebaseAnalytics, getString(R.string.fa_solicitacao), getString(R.string.fa_n_alterou_endereco_origem), null, null);
        }

        // Destination fields are sent only when the destination has a street name.
        if(novaSetupObj.getEnderecoDestino() != null && !Util.ehVazio(novaSetupObj.getEnderecoDestino().getLogradouro())) {
            solicitacaoObj.setLat_desejado(novaSetupObj.getEnderecoDestino().getLat());
            solicitacaoObj.setLng_desejado(novaSetupObj.getEnderecoDestino().getLng());
            solicitacaoObj.setEndereco_desejado(novaSetupObj.getEnderecoDestino().recuperarLogradouroComNumero());
            if (!Util.ehVazio(novaSetupObj.getEnderecoDestino().getApelido()))
                solicitacaoObj.setApelido_endereco_desejado(novaSetupObj.getEnderecoDestino().getApelido());
            solicitacaoObj.setBairro_desejado(novaSetupObj.getEnderecoDestino().getBairro());
            solicitacaoObj.setNome_cidade_desejado(novaSetupObj.getEnderecoDestino().getCidade());
            solicitacaoObj.setNome_uf_desejado(novaSetupObj.getEnderecoDestino().getUf());
            solicitacaoObj.setEndereco_desejado_provider(novaSetupObj.getEnderecoDestino().getProvider());
        }

        // Every entry of the stop list except the last is sent as a stop, matching the stop
        // markers drawn on the map.
        if (!Util.ehVazio(novaSetupObj.getListaParadas()))
            solicitacaoObj.setParadas(novaSetupObj.getListaParadas().subList(0, novaSetupObj.getListaParadas().size() - 1));

        solicitacaoObj.setTipo_pagamento(pagSetupObj.getTipoPagamento().getTipo());
        solicitacaoObj.setPedido_via_ticket(pagSetupObj.isETicket());
        solicitacaoObj.setPedido_via_voucher(pagSetupObj.isVoucher());
        solicitacaoObj.setBandeira_voucher_pedido_id(pagSetupObj.getBandeira_voucher_id());
        solicitacaoObj.setSerie_voucher_pedido(pagSetupObj.getSerie());
        solicitacaoObj.setNumero_voucher_pedido(pagSetupObj.getNumero());

        solicitacaoObj.setAceita_cartao_credito(pagSetupObj.isCredito());
        solicitacaoObj.setAceita_cartao_debito(pagSetupObj.isDebito());

        // In-app card payment needs a selected card; without one a warning is shown and nothing is
        // sent.
        if(pagSetupObj.isCartaoApp()) {
            ClienteCartoesObj.CartaoObj cartaoObj = pagSetupObj.getCartao();
            if (cartaoObj == null) {
                Util.showMessageAviso(this, R.string.cartaoAppInvalido);
                return;
            }
            solicitacaoObj.setCc_id(cartaoObj.getId());
        }

        pagSetupObj.salvar(this);

        // The sent value is the category's full estimate, or with a discount chosen the estimate
        // for that payment type and discount percentage.
        Float valor = novaSetupObj.getCategoriaObj().getEstimativaOriginal();

        if(pagSetupObj.getTipoPagamento() != null
                && pagSetupObj.getDesconto() != null) {
            valor = novaSetupObj.getCategoriaObj().getValorEstimativaPagamento(
                    pagSetupObj.getTipoPagamento().getTipo(),
                    pagSetupObj.getDesconto().getPercDesconto());
        }

        // Estimates are sent only when the client setup allows and the distance, minutes, value
        // and full value all exist.
        if(cliSetupObj.getExibir_estimativa_corrida() &&
                estimativaKm != null &&
                estimativaMinutos != null &&
                valor != null &&
                novaSetupObj.getCategoriaObj().getEstimativaOriginal() != null
        ) {
            solicitacaoObj.setEstimativa_valor(valor.toString());
            solicitacaoObj.setEstimativa_valor_integral(novaSetupObj.getCategoriaObj().getEstimativaOriginal().toString());
            solicitacaoObj.setEstimativa_minutos(estimativaMinutos.toString());
            solicitacaoObj.setEstimativa_km(estimativaKm.toString());
        }

        if(!Util.ehVazio(solicitacaoPendenciasIds)) {
            solicitacaoObj.setSolicitacao_pendencias_ids(solicitacaoPendenciasIds);
        }

        // The category id is sent only when more than one category was offered.
        if(categorias.length > 1 && novaSetupObj.getCategoriaObj() != null) solicitacaoObj.setCategoria_id(categoriaId);
        else solicitacaoObj.setCategoria_id(null);
        if(estimativaId != null) solicitacaoObj.setEstimativa_id(estimativaId);

        // Discount percentage and coupon code are copied into the new-request setup as well, which
        // is then saved.
        if(pagSetupObj.getDesconto() != null) {
            solicitacaoObj.setPercDesconto(pagSetupObj.getDesconto().getPercDesconto());
            novaSetupObj.setPercDesconto(pagSetupObj.getDesconto().getPercDesconto());
        } else {
            solicitacaoObj.setPercDesconto(0f);
            novaSetupObj.setPercDesconto(0f);
        }

        if(pagSetupObj.getCupom() != null) {
            solicitacaoObj.setCodigo_cupom(pagSetupObj.getCupom().getCodigo());
            novaSetupObj.setCodigo_cupom(pagSetupObj.getCupom().getCodigo());
        } else {
            novaSetupObj.setCodigo_cupom(null);
        }

        novaSetupObj.salvar(this);

        // The time is checked again right before sending, since the earlier steps and the discount
        // dialog may have taken time.
        if (dataHoraAgendamento != null) {
            if (dataHoraAgendamento.getTime() <= System.currentTimeMillis()) {
                Util.showMessageAviso(this, R.string.dataAgendamentoInvalida);
                removerAgendamento();
                return;
            }

            criarServicoAgendamentoTaxi();
            AgendarTaxiObj agendarObj = new AgendarTaxiObj();
            // Both request kinds carry the token stored in FcmConfigObj and the app version.
            agendarObj.setUser_id(FcmConfigObj.carregar(EstimativasCategoriasActivity.this).getToken());
            agendarObj.setVersao(ManagerUtil.getAppVersion(this));
            agendarObj.setSolicitacao(solicitacaoObj);
            agendamentoService.enviar(agendarObj);
        } else {
            criarServicoChamadaTaxi();
            SolicitarTaxiObj solicitarTaxiObj = new SolicitarTaxiObj();
            solicitarTaxiObj.setUser_id(FcmConfigObj.carregar(EstimativasCategoriasActivity.this).getToken());
            solicitarTaxiObj.setVersao(ManagerUtil.getAppVersion(this));
            solicitarTaxiObj.setSolicitacao(solicitacaoObj);
            solicitarService.enviar(solicitarTaxiObj);
        }
    }

    /**
     * Clears the schedule, resets the picker to the current time and returns the selector to
     * immediate mode with the panel closed.
     */
    private void removerAgendamento() {
        dataHoraAgendamento = null;
        pickerAgendamento.setDefaultDate(Calendar.getInstance().getTime());
        txtDataHoraPicker.setText(getDataHoraAjustada(pickerAgendamento.getDate()));
        configurarJanelaAgendamento(false, false);
    }

    /**
     * Creates the ride service and its callbacks on first use; error display is turned off so the
     * callback chooses the message.
     */
    private void criarServicoChamadaTaxi() {
        if(solicitarService == null) {
            solicitarService = new SolicitarTaxiService(EstimativasCategoriasActivity.this, new ICallbackIncompletePost() {
                @Override
                public void onIncompletePost(Throwable erro) {
                    ObterCorridaAtivaClienteService.checkStatusSolicitacao(EstimativasCategoriasActivity.this, new ICallback() {
                        @Override
                        public void callback(String msgErro, Serializable objErroSerializable) {
                            try {
                                if (objErroSerializable == ErrConnStatusEnum.DIFF_STATUS) {
                                    Intent it = new Intent(EstimativasCategoriasActivity.this, MainPassageiroActivity.class);
                                    it.putExtra(Intent.EXTRA_INTENT, true);
                                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(it);
                                    finish();
                                    overridePendingTransition(R.anim.anim_no_slide, R.anim.anim_fade_out);
                                } else {
                                    finalizarSolicitacao();
                                }
                            } catch (Exception e) {}
                        }
                    });
                }

                @Override
                public void callback(final String msgErro, final Serializable objSerializable) {
                    // The result is handled on a later turn of the handler.
                    handler.post(new Runnable() {
                        @Override
                        public
                        void run() {
                            if(objSerializable != null) {
                                SolicitarTaxiObj solicitarObj = (SolicitarTaxiObj) objSerializable;

                                // The previous request setup and its address are cleared on any
                                // response that carries an object, successful or not.
                                SolicitacaoSetupObj solicitacaoSetupObj = SolicitacaoSetupObj.carregar(EstimativasCategoriasActivity.this);
                                solicitacaoSetupObj.apagar(EstimativasCategoriasActivity.this);
                                solicitacaoSetupObj.getEndereco().apagar(EstimativasCategoriasActivity.this);

                                if(solicitarObj.isSuccess()) {
                                    // On success the payment type and category are saved as the
                                    // client's latest choices, and origin and, when it has a
                                    // position and street, destination go into the address
                                    // history.
                                    cliSetupObj.salvarDadosNova(
                                            EstimativasCategoriasActivity.this,
                                            pagSetupObj.getTipoPagamento().getTipo(),
                                            categoriaId
                                    );
                                    EnderecoObj e = novaSetupObj.getEnderecoOrigem();
                                    EnderecoObj d = novaSetupObj.getEnderecoDestino();
                                    ClienteHistoricoObj instance = ClienteHistoricoObj.getInstance(EstimativasCategoriasActivity.this);
                                    instance.addHistoricoPartida(
                                            EstimativasCategoriasActivity.this,
                                            e.getLat(), e.getLng(),
                                            e.recuperarLogradouroComNumero(),
                                            e.getBairro(), e.getCidade(), e.getUf(), e.getApelido()
                                    );
                                    if(d != null && d.getLatLng() != null && !Util.ehVazio(d.getLogradouro()))
                                        instance.addHistoricoDesejado(
                                                EstimativasCategoriasActivity.this,
                                                d.getLat(), d.getLng(),
                                                d.recuperarLogradouroComNumero(),
                                                d.getBairro(), d.getCidade(), d.getUf(), d.getApelido()
                                        );

                                    // The response is stored as the current request with client
                                    // id, time and origin address, and a new ride log is started.
                                    solicitacaoSetupObj.setSolicitacao(solicitarObj.getResponse());
                                    Util.log("STATUS CORRIDA CHAMADA = " + solicitarObj.getResponse().getStatusSolicitacao().getStatus());
                                    solicitacaoSetupObj.setClienteID(cliSetupObj.getClienteID());
                                    solicitacaoSetupObj.setTimestampSolicitacao(System.currentTimeMillis());
                                    solicitacaoSetupObj.setEndereco(preencherEndereco());
                                    solicitacaoSetupObj.salvar(EstimativasCategoriasActivity.this);

                                    //Criando novo log de corrida
                                    LogCorridaManager.getInstance(EstimativasCategoriasActivity.this).criarNovoLogCorrida();
                                    pagSetupObj.salvar(EstimativasCategoriasActivity.this);

                                    e.setNovo(true);

                                    // All notifications of the app are cancelled before the main
                                    // screen opens, with the activities above it cleared.
                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.cancelAll();

                                    Intent it = new Intent(EstimativasCategoriasActivity.this, MainPassageiroActivity.class);
                                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(it);
                                } else {
                                    ValidationErrors[] errors = solicitarObj.getValidationErrors();

                                    if(errors != null && errors.length > 0) {
                                        // Only the first validation error is examined: no drivers
                                        // nearby or none matching the filters show a specific
                                        // message and stop; price or category fields request new
                                        // estimates, and the general error message is shown after.
                                        if("taxistas".equalsIgnoreCase(errors[0].getField())) {
                                            String mensagem = !Util.ehVazio(errors[0].getMessage())? errors[0].getMessage(): getString(R.string.nenhum_motorista_proximo);
                                            mensagem += ". " + getString(R.string.nao_e_possivel_solicitar) + ".";
                                            Util.showMessageAviso(EstimativasCategoriasActivity.this, mensagem);
                                            return;
                                        } else if("filtros".equalsIgnoreCase(errors[0].getField())) {
                                            String mensagem = !Util.ehVazio(errors[0].getMessage())? errors[0].getMessage(): getString(R.string.nenhum_motorista_proximo_filtro);
                                            mensagem += ". " + getString(R.string.altere_os_filtros) + ".";
                                            Util.showMessageAviso(EstimativasCategoriasActivity.this, mensagem);
                                            return;
                                        }  else if("valor".equalsIgnoreCase(errors[0].getField())
                                                || "estimativa_valor".equalsIgnoreCase(errors[0].getField())
                                                || "categoria_id".equalsIgnoreCase(errors[0].getField())
                                                || "tarifa_categoria_id".equalsIgnoreCase(errors[0].getField())
                                        ) {
                                            enviarService(false);
                                        }
                                    }

                                    if (!Util.ehVazio(msgErro))
                                        Util.showMessageAviso(EstimativasCategoriasActivity.this, msgErro);
                                    else
                                        Util.showMessageAviso(EstimativasCategoriasActivity.this, R.string.erroinesperado);
                                }
                            } else {
                                if (!Util.ehVazio(msgErro))
                                    Util.showMessageAviso(EstimativasCategoriasActivity.this, msgErro);
                                else
                                    Util.showMessageAviso(EstimativasCategoriasActivity.this, R.string.erroinesperado);
                            }
                        }
                    });
                }

                // Copies the origin fields into the stored request address used by the main
                // screen.
                private EnderecoSolicitacaoSetupObj preencherEndereco() {
                    EnderecoSolicitacaoSetupObj obj = EnderecoSolicitacaoSetupObj.carregar(EstimativasCategoriasActivity.this);

                    EnderecoObj d = novaSetupObj.getEnderecoOrigem();

                    obj.setBairro(d.getBairro());
                    obj.setCep(d.getCep());
                    obj.setEndereco(d.getEndereco());
                    obj.setComplemento(d.getComplemento());
                    obj.setCidade(d.getCidade());
                    obj.setLat(d.getLat());
                    obj.setLng(d.getLng());
                    obj.setApelido(d.getApelido());
                    return obj;
                }
            });
        }

        solicitarService.setShowError(false);
    }

    private void criarServicoAgendamentoTaxi() {
        if(agendamentoService == null) {
            // Created once on first use; the callback is handled on the handler like the ride
            // callback.
            agendamentoService = new AgendarTaxiService(this, new ICallback() {
            @Override
            public void callback(String msgErro, final Serializable objSerializable) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (objSerializable != null) {
                            AgendarTaxiObj agendarObj = (AgendarTaxiObj) objSerializable;
                            SolicitacaoSetupObj solicitacaoSetupObj = SolicitacaoSetupObj.carregar(EstimativasCategoriasActivity.this);
                            solicitacaoSetupObj.apagar(EstimativasCategoriasActivity.this);
                            solicitacaoSetupObj.getEndereco().apagar(EstimativasCategoriasActivity.this);

                            // On success a confirmation shows the scheduled date; dismissing it
                            // cancels notifications and opens the main screen with the activities
                            // above it cleared.
                            if (agendarObj.isSuccess()) {
                                //mensagem de confirmação do agendamento
                                String dataAjustada = getDataHoraAjustada(dataHoraAgendamento);
                                String mensagemAgendamento = String.format(getString(R.string.agendamentoConfirmado), dataAjustada);
                                ModalBottomSheet.show(EstimativasCategoriasActivity.this, getString(R.string.agendamentoConfirmadoTitulo), mensagemAgendamento, 0, View.GONE, getString(R.string.voltarParaTelaInicial), null, null, null, false, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        notificationManager.cancelAll();
                                        Intent it = new Intent(EstimativasCategoriasActivity.this, MainPassageiroActivity.class);
                                        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(it);
                                    }
                                });
                            } else {
                                if (!Util.ehVazio(msgErro)) Util.showMessageAviso(EstimativasCategoriasActivity.this, msgErro);
                                else Util.showMessageAviso(EstimativasCategoriasActivity.this, R.string.erroinesperado);
                            }
                        } else {
                            if (!Util.ehVazio(msgErro)) Util.showMessageAviso(EstimativasCategoriasActivity.this, msgErro);
                            else Util.showMessageAviso(EstimativasCategoriasActivity.this, R.string.erroinesperado);
                        }
                    }
                });
                }
            });
        }

        agendamentoService.setShowError(false);
    }

    /**
     * Bottom padding is the sheet peek, plus the label height when dynamic pricing is active or
     * the pending-value text is visible; top padding is header height plus status inset, plus the
     * schedule date text when shown. Example: peek 700 and label 60 give 760. The map is updated
     * only when a value changed.
     */
    private synchronized void refreshMapPaddings() {
        if(!hasGoogleMapController() || clHeader == null || clBottomSheet == null ||
                txtDinamicaAtiva == null || txtDataHoraAgendamento == null) return;

        final int padding = (dinamicaAtiva || txtValorPendente.getVisibility() == View.VISIBLE? bottomSheetBehavior.getPeekHeight() + txtDinamicaAtiva.getHeight(): bottomSheetBehavior.getPeekHeight());
        final int paddingTop = txtDataHoraAgendamento.getVisibility() == View.VISIBLE? clHeader.getHeight() + insetStatusBar + txtDataHoraAgendamento.getHeight(): clHeader.getHeight() + insetStatusBar;

        if(paddingTop != mapTopPadding || padding != mapBottomPadding) updateMapPadding(paddingTop, padding);
    }

    /**
     * Creates or moves the origin pin, destination pin and their labels, rebuilds the stop pins,
     * then redraws the route and fits the camera. A label whose address is gone is removed and its
     * size reset to 0.
     */
    public
    void atualizarMapa() {
        if (!hasGoogleMapController()) return;

        boolean temEnderecoDestino = novaSetupObj.getEnderecoDestino() != null
                && novaSetupObj.getEnderecoDestino().getLatLng() != null;

        //Marker de endereço atual
        if (novaSetupObj.getEnderecoOrigem() != null && !Util.ehVazio(novaSetupObj.getEnderecoOrigem().getEndereco()) && novaSetupObj.getEnderecoOrigem().getLatLng() != null) {
            // The origin pin is drawn only when the origin has both a position and address text.
            if (markerOrigem == null) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(novaSetupObj.getEnderecoOrigem().getLatLng())
                        .anchor(ANCORA_CENTRO, ANCORA_CENTRO)
                        .icon(ManagerUtil.getUserPinMarkerIcon(this))
                ;
                markerOrigem = getGoogleMapController().addMarker(markerOptions);
            } else {
                markerOrigem.setPosition(novaSetupObj.getEnderecoOrigem().getLatLng());
            }

            //Ícone endereço do userPin
            String markerStr;
            // Label text is the display name, else the street, else the full address text.
            if (!Util.ehVazio(novaSetupObj.getEnderecoOrigem().getDisplayName()))
                markerStr = novaSetupObj.getEnderecoOrigem().getDisplayName();
            else {
                markerStr = Util.ehVazio(novaSetupObj.getEnderecoOrigem().getLogradouro())?
                        novaSetupObj.getEnderecoOrigem().getEndereco() : novaSetupObj.getEnderecoOrigem().getLogradouro();
            }

            // Label sizes are kept because the anchor search needs them in pixels.
            Bitmap markerStrImg = ((BitmapDrawable) Util.generateEnderecoWindowMarker(this, markerStr, null, null)).getBitmap();

            //Atualiza as sizes
            this.alturaWindowOrigem = markerStrImg.getHeight();
            this.larguraWindowOrigem = markerStrImg.getWidth();

            // The destination label uses z-index 101 so it draws above the origin label, at 100,
            // where they overlap.
            if(markerWindowOrigem == null) {
                MarkerOptions markerOptions = new MarkerOptions()
                    .position(novaSetupObj.getEnderecoOrigem().getLatLng())
                    .anchor(ANCORA_CENTRO, ANCORA_CENTRO)
                    .title(MARKER_ORIGEM)
                    .zIndex(100f)
                    .icon(BitmapDescriptorFactory.fromBitmap(markerStrImg))
                ;

                markerWindowOrigem = getGoogleMapController().addMarker(markerOptions);
            } else {
                markerWindowOrigem.setPosition(novaSetupObj.getEnderecoOrigem().getLatLng());
                markerWindowOrigem.setIcon(BitmapDescriptorFactory.fromBitmap(markerStrImg));
            }
        } else {
            if (markerOrigem != null) {
                markerOrigem.remove();
                markerOrigem = null;
            }

            if(markerWindowOrigem != null) {
                larguraWindowOrigem = 0;
                alturaWindowOrigem = 0;
                markerWindowOrigem.remove();
                markerWindowOrigem = null;
            }
        }

        //Marker de destino atual
        if (temEnderecoDestino) {
            if (markerDestino == null) {
                // The destination pin is anchored at 86% of its height, so that point of the image
                // sits on the position.
                BitmapDescriptor customMarkerDest = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) Util.generateMarker(this, R.layout.item_custom_marker)).getBitmap());
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(novaSetupObj.getEnderecoDestino().getLatLng())
                        .anchor(ANCORA_CENTRO, 0.86f)
                        .icon(customMarkerDest);
                markerDestino = getGoogleMapController().addMarker(markerOptions);
            } else {
                markerDestino.setPosition(novaSetupObj.getEnderecoDestino().getLatLng());
            }

            String markerStr;

            if (!Util.ehVazio(novaSetupObj.getEnderecoDestino().getDisplayName())) {
                markerStr = novaSetupObj.getEnderecoDestino().getDisplayName();
            } else {
                markerStr = Util.ehVazio(novaSetupObj.getEnderecoDestino().getLogradouro())?
                        novaSetupObj.getEnderecoDestino().getEndereco() : novaSetupObj.getEnderecoDestino().getLogradouro();
            }

            // The destination label also shows distance and minutes when the last estimate had
            // both.
            Bitmap markerStrImg = ((BitmapDrawable) Util.generateEnderecoWindowMarker(this, markerStr, estimativaKm, estimativaMinutos)).getBitmap();

            this.alturaWindowDestino = markerStrImg.getHeight();
            this.larguraWindowDestino = markerStrImg.getWidth();

            if(markerWindowDestino == null) {
                MarkerOptions markerOptions = new MarkerOptions()
                    .position(novaSetupObj.getEnderecoDestino().getLatLng())
                    .anchor(ANCORA_CENTRO, ANCORA_CENTRO)
                    .title(MARKER_DESTINO)
                    .zIndex(101f)
                    .icon(BitmapDescriptorFactory.fromBitmap(markerStrImg));

                markerWindowDestino = getGoogleMapController().addMarker(markerOptions);
            } else {
                markerWindowDestino.setPosition(novaSetupObj.getEnderecoDestino().getLatLng());
                markerWindowDestino.setIcon(BitmapDescriptorFactory.fromBitmap(markerStrImg));
            }
        } else {
            if (markerDestino != null) {
                markerDestino.remove();
                markerDestino = null;
            }

            if(markerWindowDestino != null) {
                alturaWindowDestino = 0;
                larguraWindowDestino = 0;
                markerWindowDestino.remove();
                markerWindowDestino = null;
            }
        }

        //Marker de paradas
        if (!Util.ehVazio(markerParadas)) {
            // Stop pins are removed and recreated on every call, so the list always matches the
            // current stops.
            for (Marker m: markerParadas) {
                m.remove();
            }
        }

        markerParadas = new ArrayList<>();

        // Every entry except the last gets a pin; a stop with no position is logged and skipped.
        if (novaSetupObj.getListaParadas().size() - 1 > 0) {
            for (int i = 0; i < novaSetupObj.getListaParadas().size()-1; i++) {
                EnderecoObj e = novaSetupObj.getListaParadas().get(i);
                if (e.getLatLng() != null) {
                    Bitmap markerStrImg = ((BitmapDrawable) Util.generateMarker(this, R.layout.item_marcador_parada)).getBitmap();
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(e.getLatLng())
                            .anchor(ANCORA_CENTRO, ANCORA_CENTRO)
                            .icon(BitmapDescriptorFactory.fromBitmap(markerStrImg));
                    Marker marker = getGoogleMapController().addMarker(markerOptions);
                    markerParadas.add(marker);
                } else {
                    CrashUtil.logException(new Exception("LatLng da parada " + i + " (" + e.getEndereco() + ") é nula"));
                }
            }
        }

        // The route depends on the pins just placed, and the camera on the pins and route, so both
        // run last.
        desenharPolylines();

        atualizarCamera();
    }

    private void atualizarEnderecoOrigem() {
        EnderecoObj enderecoOrigem = novaSetupObj.getEnderecoOrigem();
        if (!Util.invalidPosition(enderecoOrigem) && Util.ehVazio(enderecoOrigem.getEndereco())) {
            // For an origin with a valid position but no address text, the local address history
            // is tried first; a match fills the origin and the method runs again with it.
            ClienteHistoricoObj.HistoricoEndereco endereco = ClienteHistoricoObj.getInstance(this).getEnderecoFromLatLngObj(new LatLongObj(enderecoOrigem.getLat(), enderecoOrigem.getLng()));
            if (endereco != null) {
                enderecoOrigem.copyDataFrom(this, endereco);
                atualizarEnderecoOrigem();
                return;
            }
            // Otherwise confirm stays disabled while the address is looked up; the callback fills
            // the origin, re-checks it, enables confirm and redraws the map.
            btnConfirmar.setEnabled(false);

            LocationGooglePlayRetriever.getInstance(this).getEndereco(
                    this,
                    enderecoOrigem.getLat(),
                    enderecoOrigem.getLng(),
                    cliSetupObj.getUsar_geocode_nativo_gps(),
                    1,
                    new ICallbackAddress() {
                        @Override
                        public void callback(EnderecoObj e) {
                            enderecoOrigem.copyDataFrom(e);
                            atualizarEnderecoOrigem();
                            btnConfirmar.setEnabled(true);
                            atualizarMapa();
                        }
                    });
            // The map is drawn now with whatever the origin has; the callback redraws it once the
            // address arrives.
            atualizarMapa();
        }
    }

    @Override
    public
    void measurementTaken(GPSDataObj gpsDataObj, boolean lastMeasurement) {
        // Skipped until the map exists; the current-location pin uses z-index -1 so it stays under
        // the other pins.
        super.measurementTaken(gpsDataObj, lastMeasurement);

        if(!hasGoogleMapController()) return;

        if (markerLocalAtual == null) {
            BitmapDescriptor marker = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) Util.generateMarker(this, R.layout.item_marcador_local_atual)).getBitmap());

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(gpsDataObj.getLatLng())
                    .anchor(ANCORA_CENTRO, ANCORA_CENTRO)
                    .zIndex(-1f)
                    .icon(marker);

            markerLocalAtual = getGoogleMapController().addMarker(markerOptions);
        } else {
            markerLocalAtual.setPosition(gpsDataObj.getLatLng());
        }

        // Radius is 300 divided by the accuracy value, capped at 75, and 75 when accuracy is 0.
        // Example: accuracy 10 gives 30; accuracy 2 gives 150, capped to 75.
        float radius = 75f;
        if (gpsDataObj.getAcuracia() != 0) {
            float calculatedRadius = 1f / gpsDataObj.getAcuracia() * 300f;
            if (calculatedRadius > 75f) {
                radius = 75f;
            } else {
                radius = calculatedRadius;
            }
        }

        if (circleLocalAtual == null) {
            CircleOptions circleOptions = new CircleOptions()
                    .center(gpsDataObj.getLatLng())
                    .radius(radius)
                    .fillColor(ContextCompat.getColor(this, R.color.azul_marcador_local_transparente))
                    .strokeWidth(2f)
                    .strokeColor(ContextCompat.getColor(this, R.color.azul_marcador_local));

            circleLocalAtual = getGoogleMapController().addCircle(circleOptions);
        } else {
            circleLocalAtual.setCenter(gpsDataObj.getLatLng());
            circleLocalAtual.setRadius(radius);
        }
    }

    private void atualizarCamera() {
        // Fits origin and destination, or origin and current location when there is no
        // destination, plus every stop, with 50dp padding. Nothing happens before the origin pin
        // exists.
        if (!hasGoogleMapController() || markerOrigem == null) return;

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(markerOrigem.getPosition());

        final int padding = (int) getResources().getDimension(R.dimen.dimen_50dp);

        if (markerDestino != null) builder.include(markerDestino.getPosition());
        else if (markerLocalAtual != null) builder.include(markerLocalAtual.getPosition());

        for(Marker m : markerParadas) {
            builder.include(m.getPosition());
        }

        // An IllegalStateException while building or applying the bounds is logged instead of
        // ending the screen.
        try {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
            getGoogleMapController().animateCamera(cameraUpdate);
        } catch (IllegalStateException e) {
            CrashUtil.logException(e);
        }
    }

    private void desenharPolylines() {
        // The previous route is removed first, so repeated calls from atualizarMapa do not stack
        // lines and a route with no destination left is cleared.
        if(!Util.ehVazio(polylineList)) {
            for(Polyline p: polylineList) {
                p.remove();
            }
        }

        // A route needs both ends. With no destination no arc is drawn.
        if (!hasGoogleMapController() || markerOrigem == null || markerDestino == null) return;

        // Holds the origin, each stop and the destination in order, one slot per stop plus two.
        GoogleMap mMap = getGoogleMapController();
        final LatLng[] totalCurve = new LatLng[markerParadas.size() + 2];

        totalCurve[0] = markerOrigem.getPosition();
        LatLng prevPosition = totalCurve[0];
        LatLng position;
        LinkedList<LatLng> lastPolyline = new LinkedList<>();

        // Each leg from the previous point to the next stop or the destination gets an arc. Each
        // arc runs destination to source and is added at the front, so the combined list starts at
        // the final destination and ends at the origin.
        for (int i = 0; i < markerParadas.size() + 1; i++) {
            if(i == markerParadas.size()) position = markerDestino.getPosition();
            else position = markerParadas.get(i).getPosition();


            totalCurve[i+1] = position;
            lastPolyline.addAll(0, getPolyline(prevPosition, position).getPoints());
            prevPosition = position;
        }

        // The route is cut into small polylines that the animation can colour one by one.
        polylineList = new LinkedList<>();
        PolylineOptions polylineOptions = new PolylineOptions();
        int minPolylineSize = 4;

        // A chunk is closed once it already holds four points, taking the current point as its
        // fifth; that point also starts the next chunk, so chunks join. Example: a single leg of
        // 102 points gives chunks 0–4, 4–8, …, 96–100, plus a last piece 100–101, 26 in all.
        for(LatLng p: lastPolyline) {
            if(polylineOptions.getPoints().size() >= minPolylineSize) {
                polylineOptions.add(p);
                polylineOptions.width(getResources().getDisplayMetrics().density * 4f);
                polylineOptions.color(0);
                polylineOptions.startCap(new RoundCap()).endCap(new RoundCap());

                polylineList.add(mMap.addPolyline(polylineOptions));
                polylineOptions = new PolylineOptions();
            }
            polylineOptions.add(p);
        }

        // The remaining points form the last chunk. Every chunk starts with colour 0, fully
        // transparent, until the animation paints it.
        polylineOptions.width(5f);
        polylineOptions.color(0);
        polylineOptions.startCap(new RoundCap()).endCap(new RoundCap());

        polylineList.add(mMap.addPolyline(polylineOptions));

        // The animation runs 600 ms per leg after a 600 ms delay and repeats once per leg. Chunks
        // are painted from the end of polylineList, the origin side, toward the destination.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setRepeatCount(markerParadas.size() + 1);
        valueAnimator.setDuration(600l * (markerParadas.size() + 1l));
        valueAnimator.setStartDelay(600l);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public int lastFractionIndex = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float v = valueAnimator.getAnimatedFraction();
                // Paints every chunk up to the fraction reached, starting from the last index
                // painted. Example: with 26 chunks at fraction 0.5, chunks with index up to 12
                // from the end, the 13 nearest the origin, are grey.
                for (int i = lastFractionIndex; i < polylineList.size() * v; i++) {
                    Polyline p = polylineList.get(polylineList.size() - 1 - i);
                    p.setColor(ContextCompat.getColor(EstimativasCategoriasActivity.this, R.color.polyline_cinza));
                    lastFractionIndex = i;
                }
            }
        });
        valueAnimator.start();
    }

    //Gera um arco entre os dois pontos
    private
    PolylineOptions getPolyline(LatLng src, LatLng dest) {
        // The chord is treated as subtending 90 degrees: offset is half the distance, the radius
        // is offset divided by sin 45°, and the centre lies offset metres sideways from the
        // midpoint. Example: 1000 m gives offset 500, radius about 707 and centre 500 m off the
        // midpoint.
        PolylineOptions polylineOptions = new PolylineOptions();
        double offset = SphericalUtil.computeDistanceBetween(src, dest) / 2d;
        double cathetusLength = (offset) / Math.sin(Math.PI / 4d);
        double cathetus = cathetusLength * Math.cos(Math.PI / 4d);
        double bearing = SphericalUtil.computeHeading(src, dest);

        LatLng polylinePoint = SphericalUtil.computeOffset(src, offset, bearing);
        double dv = src.longitude - dest.longitude;
        // sign chooses the side of the arc: -1 when the source lies east of the destination, 1
        // otherwise, so the bulge side follows the direction between the points.
        double sign = dv > 0f ? -1d : 1d;

        final int ARC_STEPS = 100;
        // The midpoint is moved perpendicular to the heading to become the arc centre; the heading
        // from there to the destination is where the sweep starts.
        polylinePoint = SphericalUtil.computeOffset(polylinePoint, cathetus, bearing + sign * 90d);
        polylineOptions.add(dest);
        double arrivalBearing = SphericalUtil.computeHeading(polylinePoint, dest);

        for (int i = 0; i < ARC_STEPS; i++) {
            // One hundred points at the radius, 0.9 degrees apart, sweep from the destination 89.1
            // degrees toward the source; the source itself is appended to close the arc.
            LatLng p = SphericalUtil.computeOffset(polylinePoint, cathetusLength, arrivalBearing + sign * -1d * (i * (90d / ARC_STEPS)));
            polylineOptions.add(p);
        }

        polylineOptions.add(src);
        return polylineOptions;
    }

    /**
     * Starting is ignored while the icon is shown or already scheduled; once started it stops
     * itself after ANIMACAO_GPS_DURACAO_MS, swapping the spinning icon back to the position icon.
     */
    private void mostrarLocalizando(boolean exibir) {
        if(exibir && !imgGps.isShown() && !localizandoVisivel) {
            localizandoVisivel = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    imgGps.setVisibility(View.VISIBLE);
                    imgPositionGps.setVisibility(View.GONE);
                    Animation anim = AnimationUtils.loadAnimation(EstimativasCategoriasActivity.this, R.anim.anim_rot_clock);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    imgGps.startAnimation(anim);
                    handler.postDelayed(() -> mostrarLocalizando(false), ANIMACAO_GPS_DURACAO_MS);
                }
            });
        }

        // Stops only an animation that is shown and marked as running.
        if(!exibir & imgGps.isShown() && localizandoVisivel) {
            localizandoVisivel = false;
            imgGps.clearAnimation();
            imgGps.setVisibility(View.GONE);
            imgPositionGps.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides every map object this screen added, used while the schedule panel covers the
     * map.
     */
    private void configurarExibicaoMarcadores(boolean exibir) {
        if(!hasGoogleMapController()) return;

        if(markerOrigem != null) markerOrigem.setVisible(exibir);
        if(markerWindowOrigem != null) markerWindowOrigem.setVisible(exibir);
        if(markerDestino != null) markerDestino.setVisible(exibir);
        if(markerWindowDestino != null) markerWindowDestino.setVisible(exibir);

        if (!Util.ehVazio(markerParadas))
            for(Marker m : markerParadas) m.setVisible(exibir);

        if(!Util.ehVazio(polylineList))
            for(Polyline p : polylineList) p.setVisible(exibir);

        if(markerLocalAtual != null) markerLocalAtual.setVisible(exibir);
        if(circleLocalAtual != null) circleLocalAtual.setVisible(exibir);
    }

    private void configurarAncorasMarcadores() {
        // Needs the origin pin and its label; without them there is nothing to place.
        if(!hasGoogleMapController() || markerOrigem == null || markerWindowOrigem == null) return;

        // With both labels measured, a computed pair of anchors is tried first; when none fits,
        // the fixed anchors below are used.
        if(markerDestino != null && markerWindowDestino != null
                && novaSetupObj.getEnderecoDestino().getLatLng() != null
                && alturaWindowOrigem > 0 && alturaWindowDestino > 0) {
            final float[] ancoraWindow = obterAncorasMarcadores(
                    markerOrigem, markerDestino,
                    larguraWindowOrigem, alturaWindowOrigem,
                    larguraWindowDestino, alturaWindowDestino);

            if(ancoraWindow != null) {
                markerWindowOrigem.setAnchor(ancoraWindow[0], ancoraWindow[1]);
                markerWindowDestino.setAnchor(ancoraWindow[2], ancoraWindow[3]);
                return;
            }
        }

        if(markerWindowOrigem != null) {
            float ox;
            float oy;

            if(markerWindowDestino != null && novaSetupObj.getEnderecoDestino().getLatLng() != null) {
                // The origin label goes to the side away from the destination: above its pin when
                // the destination is further south, below when it is further north, and nudged
                // horizontally by longitude.
                ox = novaSetupObj.getEnderecoDestino().getLng() < novaSetupObj.getEnderecoOrigem().getLng()?
                        (ANCORA_CENTRO - ANCORA_HORIZONTAL): (ANCORA_CENTRO + ANCORA_HORIZONTAL);
                oy = novaSetupObj.getEnderecoDestino().getLat() < novaSetupObj.getEnderecoOrigem().getLat()?
                        (1f + (ANCORA_VERTICAL - ANCORA_CENTRO)): (ANCORA_CENTRO - ANCORA_VERTICAL);
            } else {
                // Without a destination the origin label sits to the right of its pin, vertically
                // centred.
                ox = -ANCORA_HORIZONTAL;
                oy = ANCORA_CENTRO;
            }

            markerWindowOrigem.setAnchor(ox, oy);
        }

        if(markerWindowDestino != null) {
            float dx;
            float dy;

            // The destination label uses the same rule mirrored against the origin.
            if(markerWindowOrigem != null && novaSetupObj.getEnderecoOrigem().getLatLng() != null) {
                dx = novaSetupObj.getEnderecoOrigem().getLng() < novaSetupObj.getEnderecoDestino().getLng()?
                        (ANCORA_CENTRO - ANCORA_HORIZONTAL): (ANCORA_CENTRO + ANCORA_HORIZONTAL);
                dy = novaSetupObj.getEnderecoOrigem().getLat() < novaSetupObj.getEnderecoDestino().getLat()?
                        (1f + (ANCORA_VERTICAL - ANCORA_CENTRO)): (ANCORA_CENTRO - ANCORA_VERTICAL);
            } else {
                dx = ANCORA_CENTRO + ANCORA_HORIZONTAL;
                dy = ANCORA_CENTRO - ANCORA_VERTICAL;
            }

            markerWindowDestino.setAnchor(dx, dy);
        }
    }

    /**
     * Porcentagem da imagem visível
     * @param imagemCenter centro da iamgem na tela
     * @param imagemWidth largura da imagem
     * @param imagemHeight altura da imagem
     * @param minTela posicao minima do mapa na tela
     * @param maxTela posicao maxima do mapa na tela
     * @return visibilidade de 0% a 100%
     */
    private int calcularVisibilidadeJanela(Point imagemCenter, int imagemWidth, int imagemHeight, Point minTela, Point maxTela) {
        // Fully inside the area gives 100; otherwise the parts outside are cut from width and
        // height and the kept share is returned. Example: a 200×100 image centred at x 50 with the
        // area starting at 0 loses 50 px of width, giving 150/200 × 100 = 75.
        int imagemLeft = imagemCenter.x - imagemWidth/2;
        int imagemRight = imagemCenter.x + imagemWidth/2;
        int imagemTop = imagemCenter.y - imagemHeight/2;
        int imagemBottom = imagemCenter.y + imagemHeight/2;

        if(imagemLeft > minTela.x && imagemRight < maxTela.x && imagemTop > minTela.y && imagemBottom < maxTela.y)
            return 100; //100% visivel

        int insideWidth = imagemWidth, insideHeight = imagemHeight;

        if(imagemLeft <= minTela.x) insideWidth -= minTela.x - imagemLeft;
        if(imagemRight >= maxTela.x) insideWidth -= imagemRight - maxTela.x;

        if(imagemTop <= minTela.y) insideHeight -= minTela.y - imagemTop;
        if(imagemBottom >= maxTela.y) insideHeight -= imagemBottom - maxTela.y;

        // An image completely outside yields a negative share, clamped to 0.
        return Math.max((int) ((float) insideWidth / imagemWidth * insideHeight / imagemHeight * 100f), 0);
    }

    /**
     * Porcentagem da imagem janela 1 que não está sobreposta à janela 2
     * 100% se não houver sobreposição, 0% se estiver totalmente sobreposto
     * @param center1 centro da imagem 1 na tela
     * @param center2 centro da imagem 2 na tela
     * @param width1 largura da imagem 1
     * @param height1 altura da imagem 1
     * @param width2 largura da imagem 2
     * @param height2 altura da imagem 2
     * @return sobreposição de 0% a 100%
     */
    private int calcularOverlapJanelas(
            Point center1, Point center2,
            int width1, int height1,
            int width2, int height2
    ) {
        // Rectangles are built from centre and size with integer halves. Example: two 100×50 boxes
        // whose centres are 50 px apart horizontally share 50×50 px, half of box 1, so the result
        // is 50.
        Point w1tl = new Point(center1.x - width1 / 2, center1.y - height1 / 2);
        Point w1rb = new Point(center1.x + width1 / 2, center1.y + height1 / 2);
        Point w2tl = new Point(center2.x - width2 / 2, center2.y - height2 / 2);
        Point w2rb = new Point(center2.x + width2 / 2, center2.y + height2 / 2);

        // Separated boxes give 100; boxes that only touch pass into the sum with zero shared area
        // and also give 100.
        if (w1tl.x > w2rb.x || w1rb.x < w2tl.x || w1tl.y > w2rb.y || w1rb.y < w2tl.y) {
            return 100;
        }

        int insideWidth = Math.min(w1rb.x, w2rb.x) - Math.max(w1tl.x, w2tl.x);
        int insideHeight = Math.min(w1rb.y, w2rb.y) - Math.max(w1tl.y, w2tl.y);

        // The shared area is taken as a share of box 1 only, so the result can differ when the
        // arguments are swapped and the boxes differ in size.
        return Math.max(100 - ((int) (((float) insideWidth * insideHeight / (width1 * height1) * 100f))), 0);
    }

    /**
     * Porcentagem de 0% a 99% se o marcador está próximo da imagem.
     * Se o marcador está a uma distância menor da imagem que o outro marcador é 100%.
     * Se o marcador está exatamente à mesma distância retorna 99%
     * @param imagemCenter centro da imagem na tela
     * @param markerPos posição do marcador
     * @param otherMarkerPos posição do outro marcador
     * @param imagemWidth largura da imagem
     * @param imagemHeight altura da imagem
     * @return proximidade de 0% a 100%
     */
    private int calcularDistanciaMarcadores(Point imagemCenter, Point markerPos, Point otherMarkerPos, int imagemWidth, int imagemHeight) {
        // Distances are squared pixel gaps from each point to the image rectangle, 0 for a point
        // inside it.
        int imagemLeft = imagemCenter.x - imagemWidth/2;
        int imagemRight = imagemCenter.x + imagemWidth/2;
        int imagemTop = imagemCenter.y - imagemHeight/2;
        int imagemBottom = imagemCenter.y + imagemHeight/2;

        // For each axis the larger of the two edge differences is the gap on that side; a negative
        // value means the point lies within that span.
        int dx = Math.max(imagemLeft - markerPos.x, markerPos.x - imagemRight);
        int dy = Math.max(imagemTop - markerPos.y, markerPos.y - imagemBottom);
        int dxB = Math.max(imagemLeft - otherMarkerPos.x, otherMarkerPos.x - imagemRight);
        int dyB = Math.max(imagemTop - otherMarkerPos.y, otherMarkerPos.y - imagemBottom);

        if (dx < 0) dx = 0;
        if (dy < 0) dy = 0;
        if (dxB < 0) dxB = 0;
        if (dyB < 0) dyB = 0;

        int dist = dx*dx + dy*dy;
        int distB = dxB*dxB + dyB*dyB;

        // When dist exceeds distB the ratio term is at least 100, so the last branch clamps to 0;
        // if distB is 0 the float division gives infinity and the result is also 0.
        if (dist < distB) return 100;
        else if (dist == distB) return 99;
        else return Math.max(99 - ((int) (((float) dist / distB * 100f))), 0);
    }

    /**
     * Obter pares de ancoras (da janela 1, da janela 2) que minimizam a sobreposição entre as janelas
     * @return ancoras x e y da janela 1 seguidas das ancoras x e y da janela 2, ou null se nenhum par servir
     */
    private
    float[] obterAncorasMarcadores(Marker marker1, Marker marker2,
                                   int marker1Width, int marker1Height,
                                   int marker2Width, int marker2Height
    ) {
        // Returns null until the map exists and its container has a size, and the caller then uses
        // the fixed anchors.
        if(!hasGoogleMapController() || containerMapa == null || containerMapa.getWidth() == 0 || containerMapa.getHeight() == 0)
            return null;

        Projection projection = getGoogleMapController().getProjection();
        Point janela1Centro = projection.toScreenLocation(marker1.getPosition());
        Point janela2Centro = projection.toScreenLocation(marker2.getPosition());

        // Positions are made relative to the usable map area: its height excludes both paddings,
        // and the label centres are moved up by the top padding and left by 5 px to match the
        // width reduction.
        int mapaWidth = containerMapa.getWidth() - 10; //Removendo os paddings laterais do mapa
        int mapaHeight = containerMapa.getHeight() - mapTopPadding - mapBottomPadding;

        if(mapaHeight <= 0) CrashUtil.log("Altura do mapa menor ou igual a zero.");

        Point tlMapa = new Point(0, 0);
        Point rbMapa = new Point(mapaWidth, mapaHeight);

        janela1Centro.y -= mapTopPadding;
        janela2Centro.y -= mapTopPadding;
        janela1Centro.x -= 5;
        janela2Centro.x -= 5;

        // Size of the pin used when checking that a label does not cover the other marker.
        int tamanhoImgPinX = (int) getResources().getDimension(R.dimen.map_dot_marker_size);
        int tamanhoImgPinY = (int) getResources().getDimension(R.dimen.map_dot_marker_size);

        // Twenty-four anchors around the label's edges: x -0.05 places the label to the right of
        // its point, y -0.05 below it, 1.05 left or above, with intermediate values sliding it
        // along that side.
        float[][] ancoras = {
                {-0.05f, 1.05f},
                {-0.05f, 0.90f},
                {-0.05f, 0.70f},
                {-0.05f, 0.50f},
                {-0.05f, 0.30f},
                {-0.05f, 0.10f},

                {-0.05f, -0.05f},
                {0.10f, -0.05f},
                {0.30f, -0.05f},
                {0.50f, -0.05f},
                {0.70f, -0.05f},
                {0.90f, -0.05f},

                {1.05f, -0.05f},
                {1.05f, 0.10f},
                {1.05f, 0.30f},
                {1.05f, 0.50f},
                {1.05f, 0.70f},
                {1.05f, 0.90f},

                {1.05f, 1.05f},
                {0.90f, 1.05f},
                {0.70f, 1.05f},
                {0.50f, 1.05f},
                {0.30f, 1.05f},
                {0.10f, 1.05f},
        };

        ArrayList<float[]> ancorasJanela1Visiveis = new ArrayList<>();
        ArrayList<float[]> ancorasJanela2Visiveis = new ArrayList<>();

        // First pass: each anchor is kept for a label only if the label at that anchor does not
        // overlap the other marker's pin and is strictly closer to its own marker than to the
        // other.
        for(int i = 0; i < ancoras.length; i++) {
            float ancoraX = ancoras[i][0];
            float ancoraY = ancoras[i][1];

            // posicao no mapa da posicao da janela (centro), usando as ancoras para mover
            // Window centre for this anchor, moved by size * (0.5 - anchor). Example: width 200
            // and anchorX -0.05 move the centre 110 px to the right of the marker.
            Point janela1AncoraCentro = new Point(
                    (int) (janela1Centro.x + marker1Width * (ANCORA_CENTRO - ancoraX)),
                    (int) (janela1Centro.y + marker1Height * (ANCORA_CENTRO - ancoraY))
            );

            Point janela2AncoraCentro = new Point(
                    (int) (janela2Centro.x + marker2Width * (ANCORA_CENTRO - ancoraX)),
                    (int) (janela2Centro.y + marker2Height * (ANCORA_CENTRO - ancoraY))
            );

            // score1 is 100 only when label 1 clears marker 2's pin; score2 is 100 only when label
            // 1 lies nearer marker 1.
            int score1 = calcularOverlapJanelas(janela1AncoraCentro, janela2Centro, marker1Width, marker1Height, tamanhoImgPinX, tamanhoImgPinY);
            int score2 = calcularDistanciaMarcadores(janela1AncoraCentro, janela1Centro, janela2Centro, marker1Width, marker1Height);

            if(100 == score1 && 100 == score2) {
                ancorasJanela1Visiveis.add(ancoras[i]);
            }

            int score3 = calcularOverlapJanelas(janela2AncoraCentro, janela1Centro, marker2Width, marker2Height, tamanhoImgPinX, tamanhoImgPinY);
            int score4 = calcularDistanciaMarcadores(janela2AncoraCentro, janela2Centro, janela1Centro, marker2Width, marker2Height);

            if(100 == score3 && 100 == score4) {
                ancorasJanela2Visiveis.add(ancoras[i]);
            }
        }

        float[] melhorAncoraJanela1 = null;
        float[] melhorAncoraJanela2 = null;
        int melhorScore = 0;

        // Second pass tries every pair of kept anchors; each label's freedom from overlap with the
        // other is weighted by its visibility in the map area.
        for(int i = 0; i < ancorasJanela2Visiveis.size(); i++) {
            float aX2 = ancorasJanela2Visiveis.get(i)[0];
            float aY2 = ancorasJanela2Visiveis.get(i)[1];

            for(int j = 0; j < ancorasJanela1Visiveis.size(); j++) {
                float aX1 = ancorasJanela1Visiveis.get(j)[0];
                float aY1 = ancorasJanela1Visiveis.get(j)[1];

                // posicao no mapa da posicao da janela
                Point janela1AncoraCentro = new Point(
                        (int) (janela1Centro.x + marker1Width * (ANCORA_CENTRO - aX1)),
                        (int) (janela1Centro.y + marker1Height * (ANCORA_CENTRO - aY1))
                );

                Point janela2AncoraCentro = new Point(
                        (int) (janela2Centro.x + marker2Width * (ANCORA_CENTRO - aX2)),
                        (int) (janela2Centro.y + marker2Height * (ANCORA_CENTRO - aY2))
                );

                // Example: overlap 100 with visibility 80 gives 80; the second label with overlap
                // 100 and visibility 50 gives 50; the pair scores 80 × 50 / 100 = 40.
                int visibilidade1 = calcularVisibilidadeJanela(janela1AncoraCentro, marker1Width, marker1Height, tlMapa, rbMapa);
                int score = (int) (calcularOverlapJanelas(janela1AncoraCentro, janela2AncoraCentro, marker1Width, marker1Height, marker2Width, marker2Height) * visibilidade1 / 100f);
                int visibilidade2 = calcularVisibilidadeJanela(janela2AncoraCentro, marker2Width, marker2Height, tlMapa, rbMapa);
                score = (int) (score * (int) (calcularOverlapJanelas(janela2AncoraCentro, janela1AncoraCentro, marker2Width, marker2Height, marker1Width, marker1Height) * visibilidade2 / 100f) / 100f);

                // Only a strictly higher positive score replaces the best pair, so ties keep the
                // pair found first and a pair scoring 0 is never chosen.
                if(score > 0 && score > melhorScore) {
                    melhorScore = score;

                    melhorAncoraJanela1 = ancorasJanela1Visiveis.get(j);
                    melhorAncoraJanela2 = ancorasJanela2Visiveis.get(i);
                }
            }
        }

        // Anchors of label 1 come first, then label 2; with no pair scoring above 0 the result is
        // null.
        if(melhorAncoraJanela1 != null && melhorAncoraJanela2 != null) {
            return new float[] {
                    melhorAncoraJanela1[0], melhorAncoraJanela1[1],
                    melhorAncoraJanela2[0], melhorAncoraJanela2[1]
            };
        }

        return null;
    }
}
