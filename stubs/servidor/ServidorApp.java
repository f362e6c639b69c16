// Stand-in for the app's server: answers the app's POST calls from the data in stubs/servidor/dados.json.
package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServidorApp {

    private static final List<String> CAMINHOS = List.of("esqueciSenha", "estimativasCategorias", "solicitarTaxi", "agendarTaxi", "corridaAtivaCliente");

    private final JsonObject dados;
    private final Map<Integer, JsonArray> estimativas = new HashMap<>();
    private final Map<String, JsonObject> corridasAtivas = new HashMap<>();
    private final List<JsonObject> agendamentos = new ArrayList<>();
    private int proximaEstimativa = 1;
    private int proximaSolicitacao = 1;
    private HttpServer servidor;

    public ServidorApp() throws IOException {
        dados = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/servidor/dados.json")), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        int porta = new ServidorApp().iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + porta + "/");
    }

    public int iniciar(int porta) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.createContext("/", this::tratar);
        servidor.start();
        return servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
    }

    private void tratar(HttpExchange troca) throws IOException {
        String resposta = responder(troca.getRequestURI().getPath().substring(1),
                new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (resposta == null) {
            troca.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            troca.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = troca.getResponseBody()) {
                os.write(bytes);
            }
        }
        troca.close();
    }

    /** Reply JSON for a call, or null for an unknown path. */
    public synchronized String responder(String path, String jsonBody) {
        if (!CAMINHOS.contains(path)) return null;
        try {
            JsonObject req = JsonParser.parseString(jsonBody).getAsJsonObject();
            switch (path) {
                case "esqueciSenha": return esqueciSenha(req).toString();
                case "estimativasCategorias": return estimativas(req).toString();
                case "solicitarTaxi": return solicitar(req, false).toString();
                case "agendarTaxi": return solicitar(req, true).toString();
                default: return corridaAtiva(req).toString();
            }
        } catch (RuntimeException e) {
            return erro("Requisição inválida.").toString();
        }
    }

    private JsonObject esqueciSenha(JsonObject req) {
        String login = str(req, "login");
        for (JsonElement p : dados.getAsJsonArray("passageiros")) {
            if (p.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(login)) return sucesso(null);
        }
        return erro("E-mail não cadastrado.");
    }

    private JsonObject estimativas(JsonObject req) {
        JsonObject cliente = achar("passageiros", "id", str(req, "clienteId"));
        if (cliente == null) return erro("Cliente não encontrado.");
        Double lat = num(req, "latPartida"), lng = num(req, "lngPartida");
        if (lat == null || lng == null) return erro("Origem não informada.");
        JsonObject cupom = null;
        if (str(req, "codigoCupom") != null) {
            cupom = achar("cupons", "codigo", str(req, "codigoCupom"));
            if (cupom == null) return erro("Cupom inválido.");
        }

        double km = 0, latAnt = lat, lngAnt = lng;
        if (req.get("latlngParadas") != null && req.get("latlngParadas").isJsonArray()) {
            for (JsonElement e : req.getAsJsonArray("latlngParadas")) {
                Double pLat = num(e.getAsJsonObject(), "lat"), pLng = num(e.getAsJsonObject(), "lng");
                if (pLat == null || pLng == null) continue;
                km += distancia(latAnt, lngAnt, pLat, pLng);
                latAnt = pLat;
                lngAnt = pLng;
            }
        }
        km = Math.round(km * 10) / 10.0;
        long minutos = Math.round(km / dados.get("velocidadeMediaKmH").getAsDouble() * 60);

        double pendente = 0;
        JsonArray pendencias = cliente.getAsJsonArray("pendencias");
        for (JsonElement p : pendencias) pendente += p.getAsJsonObject().get("valor").getAsDouble();

        JsonArray categorias = new JsonArray();
        for (JsonElement e : dados.getAsJsonArray("categorias")) {
            JsonObject c = e.getAsJsonObject();
            String id = c.get("id").getAsString();
            double valor = Math.max(c.get("minimo").getAsDouble(), c.get("bandeirada").getAsDouble()
                    + km * c.get("precoKm").getAsDouble() + minutos * c.get("precoMinuto").getAsDouble());
            boolean dinamica = false;
            for (JsonElement a : dados.getAsJsonArray("areasDinamicas")) {
                JsonObject area = a.getAsJsonObject();
                if (!dinamica && contem(area.getAsJsonArray("categorias"), id) && distancia(lat, lng,
                        area.get("lat").getAsDouble(), area.get("lng").getAsDouble()) <= area.get("raioKm").getAsDouble()) {
                    dinamica = true;
                    valor *= area.get("multiplicador").getAsDouble();
                }
            }
            if (cupom != null && cupom.has("percentual")) valor -= valor * cupom.get("percentual").getAsDouble() / 100;
            if (cupom != null && cupom.has("valor")) valor -= cupom.get("valor").getAsDouble();
            valor = duasCasas(valor + pendente);

            List<JsonObject> proximos = motoristas(id, lat, lng);
            JsonObject pagamentos = new JsonObject();
            for (JsonElement t : dados.getAsJsonArray("tiposPagamento")) {
                JsonArray lista = new JsonArray();
                lista.add(estimativaPagamento(valor, 0, proximos.size()));
                for (JsonElement d : t.getAsJsonObject().getAsJsonArray("descontos")) {
                    double perc = d.getAsDouble();
                    int qtd = 0;
                    for (JsonObject m : proximos) {
                        for (JsonElement md : m.getAsJsonArray("descontos")) if (md.getAsDouble() == perc) qtd++;
                    }
                    lista.add(estimativaPagamento(duasCasas(valor * (1 - perc / 100)), perc, qtd));
                }
                pagamentos.add(t.getAsJsonObject().get("tipo").getAsString(), lista);
            }

            JsonObject cat = new JsonObject();
            cat.addProperty("id", id);
            cat.addProperty("nome", c.get("nome").getAsString());
            cat.addProperty("estimativaOriginal", valor);
            cat.addProperty("dinamicaAreaAtiva", dinamica);
            cat.add("estimativaPagamentos", pagamentos);
            categorias.add(cat);
        }

        int estimativaId = proximaEstimativa++;
        estimativas.put(estimativaId, categorias);

        JsonObject resp = new JsonObject();
        resp.addProperty("estimativaKm", String.format(Locale.US, "%.1f", km));
        resp.addProperty("estimativaMinutos", String.valueOf(minutos));
        resp.addProperty("estimativaId", estimativaId);
        if (pendente > 0) resp.addProperty("valorPendente", pendente);
        resp.add("solicitacaoValorDetalhes", pendencias.deepCopy());
        resp.addProperty("siglaMoeda", dados.get("siglaMoeda").getAsString());
        resp.add("filtrosSolicitacao", dados.getAsJsonArray("filtros").deepCopy());
        resp.add("categorias", categorias.deepCopy());
        return sucesso(resp);
    }

    private JsonObject solicitar(JsonObject req, boolean agendar) {
        JsonObject s = req.get("solicitacao") != null && req.get("solicitacao").isJsonObject() ? req.getAsJsonObject("solicitacao") : new JsonObject();
        String clienteId = str(s, "cliente_id");
        if (achar("passageiros", "id", clienteId) == null) return invalido("cliente_id", "Cliente não encontrado.");
        String categoriaId = str(s, "categoria_id");
        if (categoriaId != null && achar("categorias", "id", categoriaId) == null) return invalido("categoria_id", "Categoria inválida.");

        if (agendar) {
            LocalDateTime quando = null;
            try {
                quando = LocalDateTime.parse(str(s, "data") + "T" + str(s, "hora"));
            } catch (RuntimeException e) {
            }
            if (quando == null || !quando.isAfter(LocalDateTime.now())) return invalido("data", "Data de agendamento inválida.");
            JsonObject agendamento = s.deepCopy();
            agendamento.addProperty("id", String.valueOf(proximaSolicitacao++));
            agendamentos.add(agendamento);
            JsonObject resp = new JsonObject();
            resp.addProperty("id", agendamento.get("id").getAsString());
            return sucesso(resp);
        }

        if (str(s, "estimativa_id") != null) {
            JsonArray estimativa = estimativas.get(s.get("estimativa_id").getAsInt());
            if (estimativa == null) return invalido("estimativa_valor", "Estimativa não encontrada.");
            Double valor = num(s, "estimativa_valor");
            if (valor != null) {
                JsonObject cat = estimativa.get(0).getAsJsonObject();
                for (JsonElement e : estimativa) if (e.getAsJsonObject().get("id").getAsString().equals(categoriaId)) cat = e.getAsJsonObject();
                double perc = num(s, "percDesconto") != null ? num(s, "percDesconto") : 0;
                Double esperado = perc == 0 ? cat.get("estimativaOriginal").getAsDouble() : null;
                JsonElement lista = str(s, "tipo_pagamento") != null ? cat.getAsJsonObject("estimativaPagamentos").get(str(s, "tipo_pagamento")) : null;
                if (esperado == null && lista != null) {
                    for (JsonElement e : lista.getAsJsonArray()) {
                        if (e.getAsJsonObject().get("percDesconto").getAsDouble() == perc) esperado = e.getAsJsonObject().get("valorEstimativa").getAsDouble();
                    }
                }
                if (esperado == null || Math.abs(esperado - valor) > 0.01) return invalido("estimativa_valor", "O valor da estimativa mudou.");
            }
        }

        Double lat = num(s, "lat_partida"), lng = num(s, "lng_partida");
        List<JsonObject> proximos = lat == null || lng == null ? new ArrayList<>() : motoristas(categoriaId, lat, lng);
        if (proximos.isEmpty()) return invalido("taxistas", "Nenhum motorista próximo");
        List<String> filtros = new ArrayList<>();
        if (s.get("filtros_solicitacao") != null && s.get("filtros_solicitacao").isJsonObject()) {
            for (Map.Entry<String, JsonElement> f : s.getAsJsonObject("filtros_solicitacao").entrySet()) {
                if (!f.getValue().isJsonNull() && f.getValue().getAsBoolean()) filtros.add(f.getKey());
            }
        }
        proximos.removeIf(m -> !filtros.stream().allMatch(f -> contem(m.getAsJsonArray("filtros"), f)));
        if (proximos.isEmpty()) return invalido("filtros", "Nenhum motorista próximo atende aos filtros");

        JsonObject corrida = new JsonObject();
        corrida.addProperty("id", String.valueOf(proximaSolicitacao++));
        JsonObject status = new JsonObject();
        status.addProperty("status", "A");
        corrida.add("statusSolicitacao", status);
        corridasAtivas.put(clienteId, corrida);
        return sucesso(corrida.deepCopy());
    }

    private JsonObject corridaAtiva(JsonObject req) {
        JsonObject corrida = corridasAtivas.get(str(req, "cliente_id"));
        return sucesso(corrida != null ? corrida.deepCopy() : null);
    }

    // Free drivers of the category (any when null) within raioBuscaKm.
    private List<JsonObject> motoristas(String categoriaId, double lat, double lng) {
        List<JsonObject> lista = new ArrayList<>();
        for (JsonElement e : dados.getAsJsonArray("motoristas")) {
            JsonObject m = e.getAsJsonObject();
            if (!m.get("livre").getAsBoolean() || (categoriaId != null && !categoriaId.equals(m.get("categoria").getAsString()))
                    || distancia(lat, lng, m.get("lat").getAsDouble(), m.get("lng").getAsDouble()) > dados.get("raioBuscaKm").getAsDouble()) continue;
            lista.add(m);
        }
        return lista;
    }

    private static JsonObject estimativaPagamento(double valor, double perc, int qtd) {
        JsonObject o = new JsonObject();
        o.addProperty("valorEstimativa", valor);
        o.addProperty("percDesconto", perc);
        o.addProperty("qtd_motoristas", qtd);
        return o;
    }

    private JsonObject achar(String lista, String campo, String valor) {
        for (JsonElement e : dados.getAsJsonArray(lista)) {
            if (e.getAsJsonObject().get(campo).getAsString().equals(valor)) return e.getAsJsonObject();
        }
        return null;
    }

    private static boolean contem(JsonArray lista, String valor) {
        for (JsonElement e : lista) if (e.getAsString().equals(valor)) return true;
        return false;
    }

    private static String str(JsonObject o, String campo) {
        JsonElement e = o.get(campo);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Double num(JsonObject o, String campo) {
        String s = str(o, campo);
        return s == null || s.isEmpty() ? null : Double.valueOf(s);
    }

    private static double distancia(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private static double duasCasas(double valor) {
        return Math.round(valor * 100) / 100.0;
    }

    private static JsonObject sucesso(JsonObject response) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (response != null) o.add("response", response);
        return o;
    }

    private static JsonObject erro(String mensagem) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", mensagem);
        return o;
    }

    private static JsonObject invalido(String campo, String mensagem) {
        JsonObject o = erro(mensagem);
        JsonObject v = new JsonObject();
        v.addProperty("field", campo);
        v.addProperty("message", mensagem);
        JsonArray lista = new JsonArray();
        lista.add(v);
        o.add("validationErrors", lista);
        return o;
    }
}
