/*
 * Shared machinery for the network services; each subclass supplies only a path. enviar checks
 * connectivity, builds the URL, serializes the request, may show a progress dialog, and runs the
 * POST on a shared thread pool. entregar then returns to the main thread, clears running and the
 * dialog, and dispatches the outcome by the callback's runtime type. Each instance holds one
 * callback and one dialog, and running reflects its latest send.
 */
package br.com.gartetix.passenger.drivermachine.servico.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.json.BaseJsonObj;
import br.com.gartetix.passenger.drivermachine.obj.shared.BaseSharedObj;
import br.com.gartetix.passenger.drivermachine.util.Util;

/**
 * Base de todos os serviços: envia o objeto como JSON (POST) ao servidor do app numa thread de fundo e
 * entrega a resposta, lida na mesma classe, ao callback na thread principal.
 * A URL base é a preferência "url_servidor", ou a string url_servidor quando ela não existe.
 */
public abstract class ServicoCore {

    public static final String PREF_URL_SERVIDOR = "url_servidor";

    /**
     * Cached pool shared by every service, so concurrent sends each get a thread and idle threads
     * are reused.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Gson GSON = new Gson();

    protected final Context ctx;
    /**
     * Typed as Object because it may be an ICallback or an ICallback2; entregar chooses the call
     * with instanceof.
     */
    private final Object callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean showError = false;
    private boolean showProgress = true;
    /**
     * Volatile because it is set on the calling thread and reset on the main thread, and it may be
     * read from either.
     */
    private volatile boolean running = false;
    private ProgressDialog progress;

    protected ServicoCore(Context ctx, ICallback callback) {
        this.ctx = ctx;
        this.callback = callback;
    }

    protected ServicoCore(Context ctx, ICallback2 callback) {
        this.ctx = ctx;
        this.callback = callback;
    }

    /**
     * Caminho do serviço, relativo à URL base.
     */
    protected abstract String getCaminho();

    public void setShowError(boolean showError) {
        this.showError = showError;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public boolean isRunning() {
        return running;
    }

    public void hideProgress() {
        if (progress != null && progress.isShowing()) progress.dismiss();
        progress = null;
    }

    /**
     * @return false quando nada pôde ser enviado (sem rede)
     */
    public boolean enviar(final BaseJsonObj obj) {
        NetworkInfo rede = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Returns false without any callback, so the caller has to report the missing network
        // itself.
        if (rede == null || !rede.isConnected()) return false;

        // Base and path are joined with no separator, so the base must end with one. The stored
        // preference overrides the packaged string.
        final String url = BaseSharedObj.getPreferencias(ctx).getString(PREF_URL_SERVIDOR, ctx.getString(R.string.url_servidor)) + getCaminho();
        // Serialized before the background task starts, so changes to obj after enviar returns do
        // not alter what is sent.
        final byte[] corpo = GSON.toJson(obj).getBytes(StandardCharsets.UTF_8);
        running = true;
        // The dialog needs an Activity context and is created on the calling thread. Any previous
        // dialog of this instance is dismissed first, so only one is kept.
        if (showProgress && ctx instanceof Activity) {
            hideProgress();
            progress = ProgressDialog.show(ctx, null, ctx.getString(R.string.aguarde), true);
        }

        EXECUTOR.execute(() -> {
            BaseJsonObj resposta = null;
            String erro = null;
            boolean errorConnection = false;
            boolean enviado = false;
            Throwable incompleto = null;
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(15000);
                con.setReadTimeout(30000);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The body length is known in advance, so it is sent with a fixed Content-Length
                // instead of being buffered or chunked.
                con.setFixedLengthStreamingMode(corpo.length);
                try (OutputStream os = con.getOutputStream()) {
                    os.write(corpo);
                }
                // From here on the body has been fully written, so a later exception means the
                // server may already have received the request.
                enviado = true;
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (Reader r = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
                        // The reply is parsed into the request's own class, so each request type
                        // also serves as its response type.
                        resposta = GSON.fromJson(r, obj.getClass());
                    }
                    if (!resposta.isSuccess()) erro = resposta.getError();
                } else {
                    // A non-200 status gives no reply object and a generic error, and
                    // errorConnection stays false.
                    erro = ctx.getString(R.string.erroinesperado);
                }
            } catch (IOException | RuntimeException e) {
                errorConnection = true;
                erro = ctx.getString(R.string.internetNOK);
                if (enviado) incompleto = e;
            }
            entregar(erro, resposta, errorConnection, incompleto);
        });
        return true;
    }

    private void entregar(final String erro, final BaseJsonObj resposta, final boolean errorConnection, final Throwable incompleto) {
        handler.post(() -> {
            running = false;
            hideProgress();
            // For a post that was sent but whose reply failed, an ICallbackIncompletePost gets
            // only onIncompletePost: no error message is shown and the normal callback is skipped.
            if (incompleto != null && callback instanceof ICallbackIncompletePost) {
                ((ICallbackIncompletePost) callback).onIncompletePost(incompleto);
                return;
            }
            if (showError && erro != null && ctx instanceof Activity) Util.showMessageAviso((Activity) ctx, erro);
            // ICallback2 is checked first; any other callback is treated as an ICallback.
            if (callback instanceof ICallback2) ((ICallback2) callback).callback(erro, resposta, errorConnection);
            else ((ICallback) callback).callback(erro, resposta);
        });
    }
}
