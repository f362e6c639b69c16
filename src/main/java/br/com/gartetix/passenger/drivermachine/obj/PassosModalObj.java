/*
 * Serializable input for PassosFullScreenModalActivity, which lets it travel as an intent extra.
 * Steps are kept in insertion order, and that order becomes their on-screen numbering.
 */
package br.com.gartetix.passenger.drivermachine.obj;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Dados da tela de passos (PassosFullScreenModalActivity).
 */
public class PassosModalObj implements Serializable {

    private String titulo;
    private String acaoPositivaTitulo;
    private String acaoNegativaTitulo;
    /**
     * Starts empty and is never replaced; getPassos returns this same list, so changes through it
     * affect the object.
     */
    private final ArrayList<String[]> passos = new ArrayList<>();

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getAcaoPositivaTitulo() {
        return acaoPositivaTitulo;
    }

    public void setAcaoPositivaTitulo(String acaoPositivaTitulo) {
        this.acaoPositivaTitulo = acaoPositivaTitulo;
    }

    public String getAcaoNegativaTitulo() {
        return acaoNegativaTitulo;
    }

    public void setAcaoNegativaTitulo(String acaoNegativaTitulo) {
        this.acaoNegativaTitulo = acaoNegativaTitulo;
    }

    /**
     * Cada passo é {titulo, subtitulo}; o subtítulo pode ser null.
     */
    public ArrayList<String[]> getPassos() {
        return passos;
    }

    /**
     * The first call becomes step 1 on screen, the second step 2; passing a null subtitle hides
     * that line.
     */
    public void addPasso(String titulo, String subtitulo) {
        passos.add(new String[]{titulo, subtitulo});
    }
}
