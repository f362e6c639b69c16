package br.com.gartetix.passenger.drivermachine.obj.shared;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import br.com.gartetix.passenger.drivermachine.obj.json.EstimativasCategoriasObj;

/**
 * Valor de cada filtro de solicitação, pelo identificador do filtro.
 */
public class FiltrosSolicitacaoSetupObj extends BaseSharedObj {

    private Map<String, Boolean> filtros = new LinkedHashMap<>();

    /**
     * Mantém só os filtros da lista dada, com os valores que já tinham (os novos desligados).
     */
    public static FiltrosSolicitacaoSetupObj carregar(Context ctx, EstimativasCategoriasObj.FiltroSolicitacao[] lista) {
        FiltrosSolicitacaoSetupObj obj = carregar(ctx, FiltrosSolicitacaoSetupObj.class);
        if (lista != null) {
            Map<String, Boolean> atuais = new LinkedHashMap<>();
            for (EstimativasCategoriasObj.FiltroSolicitacao f : lista) {
                atuais.put(f.getStringIdentifier(), Boolean.TRUE.equals(obj.filtros.get(f.getStringIdentifier())));
            }
            obj.filtros = atuais;
        }
        return obj;
    }

    public void setValue(String id, Boolean valor) {
        filtros.put(id, valor);
    }

    public Map<String, Boolean> getFiltrosAtivos() {
        return filtros;
    }

    public void limparFiltros() {
        filtros.replaceAll((id, valor) -> false);
    }
}
