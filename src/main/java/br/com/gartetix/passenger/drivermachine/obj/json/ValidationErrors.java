/*
 * One validation failure: the field it concerns and its message, as listed in
 * BaseJsonObj.getValidationErrors.
 */
package br.com.gartetix.passenger.drivermachine.obj.json;

import java.io.Serializable;

public class ValidationErrors implements Serializable {

    private String field;
    private String message;

    public String getField() {
        return field;
    }

    public String getMessage() {
        return message;
    }
}
