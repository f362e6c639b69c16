package br.com.gartetix.passenger.drivermachine.util.logcorrida;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import br.com.gartetix.passenger.drivermachine.util.CrashUtil;

/**
 * Log de cada corrida: um arquivo de texto por corrida em files/logcorrida.
 */
public class LogCorridaManager {

    private static LogCorridaManager instance;

    private final Context ctx;
    private File logAtual;

    private LogCorridaManager(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    public static synchronized LogCorridaManager getInstance(Context ctx) {
        if (instance == null || instance.ctx != ctx.getApplicationContext()) instance = new LogCorridaManager(ctx);
        return instance;
    }

    /**
     * Começa o log de uma nova corrida, que passa a ser o atual.
     */
    public void criarNovoLogCorrida() {
        File pasta = new File(ctx.getFilesDir(), "logcorrida");
        pasta.mkdirs();
        logAtual = new File(pasta, "corrida_" + System.currentTimeMillis() + ".log");
        try (FileWriter w = new FileWriter(logAtual)) {
            w.write("Início da corrida: " + new Date() + "\n");
        } catch (IOException e) {
            CrashUtil.logException(e);
        }
    }
}
