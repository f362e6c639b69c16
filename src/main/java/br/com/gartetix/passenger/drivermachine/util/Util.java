/*
 * Static helpers used across the app: emptiness checks, logging, notice shortcuts built on
 * ModalBottomSheet, flavor flags read from boolean resources, MD5 hex, fixed-pattern date
 * formatting, font loading and Firebase Analytics events. It also renders inflated layouts into
 * bitmaps for map markers. generateMarker and generateEnderecoWindowMarker both end in desenhar,
 * which measures, lays out and draws an off-screen view.
 */
package br.com.gartetix.passenger.drivermachine.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import br.com.gartetix.passenger.drivermachine.R;
import br.com.gartetix.passenger.drivermachine.obj.telas.EnderecoObj;

public class Util {

    private static final String TAG = "drivermachine";

    public static boolean ehVazio(String s) {
        // A whitespace-only string counts as empty, e.g. "  " gives true.
        return s == null || s.trim().isEmpty();
    }

    public static boolean ehVazio(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean ehVazio(Collection<?> lista) {
        return lista == null || lista.isEmpty();
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void showMessageAviso(Activity activity, String msg) {
        // Goes through the short ModalBottomSheet overload: titled R.string.aviso, cancelable, and
        // only the OK button.
        ModalBottomSheet.show(activity, activity.getString(R.string.aviso), msg, true, null);
    }

    public static void showMessageAviso(Activity activity, int msg) {
        showMessageAviso(activity, activity.getString(msg));
    }

    public static void showMessage(Activity activity, String titulo, int icone, String msg) {
        // Negative button hidden and no actions, so OK only closes the sheet.
        ModalBottomSheet.show(activity, titulo, msg, icone, View.GONE, activity.getString(R.string.ok), null, null, null, true, null);
    }

    /**
     * Texto do recurso com "motorista" trocado por "mototaxista" quando o app é de mototáxi.
     */
    public static String getStringSubstituida(Context ctx, int id) {
        String s = ctx.getString(id);
        // Literal, case-sensitive replacement: "motoristas" becomes "mototaxistas", but
        // "Motorista" stays unchanged.
        return isMotoTaxi(ctx) ? s.replace("motorista", "mototaxista") : s;
    }

    public static boolean isMotoTaxi(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.moto_taxi);
    }

    public static boolean isTaxiExecutivo(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.taxi_executivo);
    }

    public static String md5(String s) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, …) reads the digest as positive, and %032x pads with zeros, so the
            // result is always 32 hex digits even when the first byte is below 0x10.
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is only rethrown as unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static String getSQLDate(Date data) {
        // A new formatter on each call, because SimpleDateFormat must not be shared between
        // threads; Locale.US keeps ASCII digits.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(data);
    }

    public static String getStrTime(Date data) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(data);
    }

    public static String getStrDataHora(Date data) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(data);
    }

    public static Typeface getCustomFontMedium(Context ctx) {
        return ResourcesCompat.getFont(ctx, R.font.source_sans_pro);
    }

    public static Typeface getCustomFontBold(Context ctx) {
        // Asks for a bold style on top of the semibold font file.
        return Typeface.create(ResourcesCompat.getFont(ctx, R.font.source_sans_pro_semibold), Typeface.BOLD);
    }

    public static Typeface getCustomFontNextHeavy(Context ctx) {
        return ResourcesCompat.getFont(ctx, R.font.next_heavy);
    }

    public static Typeface getCustomFontNextCondensedHeavy(Context ctx) {
        return ResourcesCompat.getFont(ctx, R.font.next_condensed_heavy);
    }

    public static void logFAEvent(FirebaseAnalytics firebaseAnalytics, String categoria, String acao, String rotulo, Long valor) {
        // Without an analytics instance the event is dropped silently.
        if (firebaseAnalytics == null) return;
        Bundle params = new Bundle();
        params.putString("acao", acao);
        // Optional parameters are left out of the bundle when null instead of being sent empty.
        if (rotulo != null) params.putString("rotulo", rotulo);
        if (valor != null) params.putLong("valor", valor);
        // categoria becomes the event name, and acao is always sent.
        firebaseAnalytics.logEvent(categoria, params);
    }

    public static boolean invalidPosition(EnderecoObj endereco) {
        return endereco == null || endereco.getLatLng() == null;
    }

    /**
     * Imagem do layout dado, para ícone de marcador do mapa.
     */
    public static Drawable generateMarker(Context ctx, int layout) {
        // Inflated without a parent, so it is measured at its own wanted size by desenhar.
        return desenhar(ctx, LayoutInflater.from(ctx).inflate(layout, null));
    }

    /**
     * Janela de endereço do mapa: o texto e, quando conhecidos, os km e minutos estimados.
     */
    public static Drawable generateEnderecoWindowMarker(Context ctx, String endereco, Float km, Integer minutos) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_janela_endereco, null);
        ((TextView) v.findViewById(R.id.txtEndereco)).setText(endereco);
        TextView txtEstimativa = v.findViewById(R.id.txtEstimativa);
        if (km != null && minutos != null) {
            // Uses the device locale, e.g. km 3.46 and minutos 12 give "3.5 km · 12 min", with
            // "3,5" in pt-BR.
            txtEstimativa.setText(String.format(Locale.getDefault(), "%.1f km · %d min", km, minutos));
        } else {
            // If either value is missing, the whole estimate line is hidden.
            txtEstimativa.setVisibility(View.GONE);
        }
        return desenhar(ctx, v);
    }

    private static Drawable desenhar(Context ctx, View v) {
        // UNSPECIFIED for both sides lets the view take whatever size its content wants.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Layout must happen before draw so children have positions; otherwise they draw at 0,0
        // with no size.
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        // A view that measures zero wide or high makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return new BitmapDrawable(ctx.getResources(), bitmap);
    }
}
