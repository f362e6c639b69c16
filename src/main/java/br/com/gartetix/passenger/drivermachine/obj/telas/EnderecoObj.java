/*
 * Address value used for the origin and stops of a request, kept Serializable so it can be stored
 * and passed around. It is built empty, from an Android geocoder Address, or filled by copying
 * from a history entry or another EnderecoObj. getLatLng and recuperarLogradouroComNumero derive a
 * map position and display text from the fields.
 */
package br.com.gartetix.passenger.drivermachine.obj.telas;

import android.content.Context;
import android.location.Address;

import java.io.Serializable;

import br.com.gartetix.passenger.drivermachine.obj.shared.ClienteHistoricoObj;
import br.com.gartetix.passenger.drivermachine.util.Util;

import com.google.android.gms.maps.model.LatLng;

public class EnderecoObj implements Serializable {

    private Double lat;
    private Double lng;
    private String endereco;
    private String logradouro;
    private String numero;
    private String complemento;
    private String bairro;
    private String cidade;
    private String uf;
    private String cep;
    private String apelido;
    private String provider;
    private boolean fromGPS;
    private boolean novo;

    public EnderecoObj() {
    }

    /**
     * Endereço obtido pelo geocoder do Android.
     */
    public EnderecoObj(Address a) {
        // Address getters may return null, so any text field here can be null. provider then marks
        // the data as coming from the geocoder.
        lat = a.getLatitude();
        lng = a.getLongitude();
        endereco = a.getAddressLine(0);
        logradouro = a.getThoroughfare();
        numero = a.getSubThoroughfare();
        bairro = a.getSubLocality();
        cidade = a.getLocality();
        uf = a.getAdminArea();
        cep = a.getPostalCode();
        provider = "geocoder";
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public LatLng getLatLng() {
        // Returns null when either coordinate is missing, so a half-filled address never produces
        // a map position.
        return lat == null || lng == null ? null : new LatLng(lat, lng);
    }

    public String getEndereco() {
        return endereco;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public String getComplemento() {
        return complemento;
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

    public String getCep() {
        return cep;
    }

    public String getApelido() {
        return apelido;
    }

    public String getProvider() {
        return provider;
    }

    public boolean isFromGPS() {
        return fromGPS;
    }

    public void setNovo(boolean novo) {
        this.novo = novo;
    }

    /**
     * Nome que o passageiro deu ao endereço (ex.: "Casa").
     */
    public String getDisplayName() {
        return apelido;
    }

    public String recuperarLogradouroComNumero() {
        // Falls back to the full address line when there is no street. Street "Rua A" with number
        // "10" gives "Rua A, 10"; with an empty number it gives just "Rua A".
        if (Util.ehVazio(logradouro)) return endereco;
        return Util.ehVazio(numero) ? logradouro : logradouro + ", " + numero;
    }

    public void copyDataFrom(Context ctx, ClienteHistoricoObj.HistoricoEndereco h) {
        endereco = h.getEndereco();
        // History entries keep only the full line, so it fills both fields and the number is
        // cleared; recuperarLogradouroComNumero then returns that line unchanged. Coordinates,
        // complement, postal code and provider keep their old values.
        logradouro = h.getEndereco();
        numero = null;
        bairro = h.getBairro();
        cidade = h.getCidade();
        uf = h.getUf();
        apelido = h.getApelido();
    }

    /**
     * Copia os dados do endereço, mantendo a posição deste.
     */
    public void copyDataFrom(EnderecoObj e) {
        endereco = e.endereco;
        logradouro = e.logradouro;
        numero = e.numero;
        complemento = e.complemento;
        bairro = e.bairro;
        cidade = e.cidade;
        uf = e.uf;
        cep = e.cep;
        apelido = e.apelido;
        provider = e.provider;
    }
}
