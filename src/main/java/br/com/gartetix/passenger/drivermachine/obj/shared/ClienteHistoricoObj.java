/*
 * Keeps two persisted address lists, one for pickups and one for destinations, and finds which
 * stored address lies at a given coordinate. Each add method inserts at the front and saves at
 * once, so both lists stay newest first. getEnderecoFromLatLngObj searches pickups before
 * destinations and returns the first entry within DISTANCIA_MAXIMA_METROS. HistoricoEndereco is
 * the stored entry.
 */
package br.com.gartetix.passenger.drivermachine.obj.shared;

import android.content.Context;
import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import br.com.gartetix.passenger.drivermachine.obj.rota.json.LatLongObj;

/**
 * Endereços de partida e de destino já usados pelo passageiro, o mais recente primeiro.
 */
public class ClienteHistoricoObj extends BaseSharedObj {

    /**
     * Distância em metros até a qual um endereço do histórico vale para uma posição.
     */
    private static final float DISTANCIA_MAXIMA_METROS = 20f;

    private List<HistoricoEndereco> historicoPartida = new ArrayList<>();
    private List<HistoricoEndereco> historicoDesejado = new ArrayList<>();

    public static ClienteHistoricoObj getInstance(Context ctx) {
        return carregar(ctx, ClienteHistoricoObj.class);
    }

    public void addHistoricoPartida(Context ctx, Double lat, Double lng, String endereco, String bairro, String cidade, String uf, String apelido) {
        // Inserting at index 0 keeps the list newest first. There is no duplicate check, so adding
        // the same address twice stores it twice.
        historicoPartida.add(0, new HistoricoEndereco(lat, lng, endereco, bairro, cidade, uf, apelido));
        // Saved on every add, so the entry is kept even if the caller never saves this object.
        salvar(ctx);
    }

    public void addHistoricoDesejado(Context ctx, Double lat, Double lng, String endereco, String bairro, String cidade, String uf, String apelido) {
        historicoDesejado.add(0, new HistoricoEndereco(lat, lng, endereco, bairro, cidade, uf, apelido));
        salvar(ctx);
    }

    /**
     * Endereço do histórico na posição dada (até DISTANCIA_MAXIMA_METROS), ou null.
     */
    public HistoricoEndereco getEnderecoFromLatLngObj(LatLongObj latLng) {
        // One-slot array that Location.distanceBetween fills with the distance in meters; it is
        // reused for every entry.
        float[] distancia = new float[1];
        // Pickups are searched before destinations, and each list newest first, so the most recent
        // matching pickup wins over any destination.
        for (List<HistoricoEndereco> lista : new List[]{historicoPartida, historicoDesejado}) {
            for (HistoricoEndereco h : lista) {
                Location.distanceBetween(latLng.getLat(), latLng.getLng(), h.lat, h.lng, distancia);
                // The limit is inclusive: an entry 20 m away matches, but one 20.5 m away does
                // not.
                if (distancia[0] <= DISTANCIA_MAXIMA_METROS) return h;
            }
        }
        return null;
    }

    public static class HistoricoEndereco implements Serializable {
        private Double lat;
        private Double lng;
        private String endereco;
        private String bairro;
        private String cidade;
        private String uf;
        private String apelido;

        HistoricoEndereco(Double lat, Double lng, String endereco, String bairro, String cidade, String uf, String apelido) {
            this.lat = lat;
            this.lng = lng;
            this.endereco = endereco;
            this.bairro = bairro;
            this.cidade = cidade;
            this.uf = uf;
            this.apelido = apelido;
        }

        public String getEndereco() {
            return endereco;
        }

        public String getBairro() {
            return bairro;
        }

        public String getCidade() {
            return cidade;
        }

        public String getUf() {
            return uf;
        }

        public String getApelido() {
            return apelido;
        }
    }
}
