package br.com.gartetix.passenger.drivermachine.obj.shared;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Dados guardados do app: cada classe é um JSON (Gson) nas preferências, com o nome simples da classe como chave.
 * Há uma instância por classe enquanto o processo (a aplicação) vive; apagar remove só a cópia guardada.
 */
public abstract class BaseSharedObj implements Serializable {

    public static final String PREFERENCIAS = "drivermachine";

    private static final Gson GSON = new Gson();
    private static final Map<Class<?>, BaseSharedObj> instancias = new HashMap<>();
    private static Context aplicacao;

    public static SharedPreferences getPreferencias(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
    }

    protected static synchronized <T extends BaseSharedObj> T carregar(Context ctx, Class<T> classe) {
        if (aplicacao != ctx.getApplicationContext()) {
            instancias.clear();
            aplicacao = ctx.getApplicationContext();
        }
        T obj = classe.cast(instancias.get(classe));
        if (obj == null) {
            String json = getPreferencias(ctx).getString(classe.getSimpleName(), null);
            try {
                obj = json != null ? GSON.fromJson(json, classe) : classe.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            instancias.put(classe, obj);
        }
        return obj;
    }

    public void salvar(Context ctx) {
        getPreferencias(ctx).edit().putString(getClass().getSimpleName(), GSON.toJson(this)).apply();
    }

    public void apagar(Context ctx) {
        getPreferencias(ctx).edit().remove(getClass().getSimpleName()).apply();
    }
}
