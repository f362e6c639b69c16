/*
 * Request object carrying a user id and a login; its outcome comes from the BaseJsonObj fields.
 */
package br.com.gartetix.passenger.drivermachine.obj.json;

public class EsqueciSenhaObj extends BaseJsonObj {

    private String user_id;
    private String login;

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}
