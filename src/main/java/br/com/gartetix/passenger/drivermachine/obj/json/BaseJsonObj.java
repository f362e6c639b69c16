package br.com.gartetix.passenger.drivermachine.obj.json;

import java.io.Serializable;

/**
 * Campos comuns das respostas do servidor: sucesso, texto do erro e erros de validação.
 */
public abstract class BaseJsonObj implements Serializable {

    private boolean success;
    private String error;
    private ValidationErrors[] validationErrors;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public ValidationErrors[] getValidationErrors() {
        return validationErrors;
    }
}
