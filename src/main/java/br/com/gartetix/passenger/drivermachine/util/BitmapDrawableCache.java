/*
 * Keeps drawables by key at two levels: an in-process map, and PNG files named after the key in
 * the "imagens" subfolder of the app's cache directory. salvarDrawable writes both levels.
 * getDrawable reads memory first, then decodes the file and promotes it into memory.
 * apagarDrawable removes both levels, while limparArquivosAntigos prunes files only. One instance
 * is held statically and tied to the application context.
 */
package br.com.gartetix.passenger.drivermachine.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Imagens baixadas (ícones de pagamento), em memória e em arquivos PNG na pasta de cache do app.
 */
public class BitmapDrawableCache {

    /**
     * Arquivos mais antigos que isso são apagados por limparArquivosAntigos.
     */
    private static final long IDADE_MAXIMA_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Shared instance, replaced by getInstance whenever the caller's application context differs.
     */
    private static BitmapDrawableCache instance;

    private final Context ctx;
    private final File pasta;
    /**
     * Holds entries until apagarDrawable removes them; limparArquivosAntigos leaves this map
     * untouched, so a drawable whose file was pruned can still be returned.
     */
    private final Map<String, BitmapDrawable> memoria = new HashMap<>();

    private BitmapDrawableCache(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        pasta = new File(this.ctx.getCacheDir(), "imagens");
    }

    public static synchronized BitmapDrawableCache getInstance(Context ctx) {
        // A rebuilt instance starts with an empty map but sees the same folder, so saved files are
        // still found.
        if (instance == null || instance.ctx != ctx.getApplicationContext()) instance = new BitmapDrawableCache(ctx);
        return instance;
    }

    public boolean isDrawableEmMemoria(String chave) {
        return memoria.containsKey(chave);
    }

    /**
     * Da memória ou, na falta, do arquivo; null quando não está guardada.
     */
    public BitmapDrawable getDrawable(String chave) {
        BitmapDrawable d = memoria.get(chave);
        File arquivo = new File(pasta, chave);
        if (d == null && arquivo.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(arquivo.getPath());
            // decodeFile gives null for an unreadable file; nothing is cached then and null is
            // returned.
            if (bitmap != null) {
                d = new BitmapDrawable(ctx.getResources(), bitmap);
                memoria.put(chave, d);
            }
        }
        return d;
    }

    public void salvarDrawable(String chave, Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables without an intrinsic size report -1, and createBitmap rejects zero or
            // negative sizes, so each side is at least 1 pixel.
            bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        memoria.put(chave, new BitmapDrawable(ctx.getResources(), bitmap));
        // Created on first save, because the constructor does not create the folder.
        pasta.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pasta, chave))) {
            // The key is the file name, so a key containing a path separator points into a
            // subfolder.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            CrashUtil.logException(e);
        }
    }

    public void apagarDrawable(String chave) {
        memoria.remove(chave);
        new File(pasta, chave).delete();
    }

    public void limparArquivosAntigos() {
        File[] arquivos = pasta.listFiles();
        // listFiles returns null while the folder does not exist yet.
        if (arquivos == null) return;
        for (File f : arquivos) {
            // Deletes a file once its age is strictly more than 604,800,000 ms (7 days).
            if (System.currentTimeMillis() - f.lastModified() > IDADE_MAXIMA_MS) f.delete();
        }
    }
}
