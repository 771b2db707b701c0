package app.model;

/**
 * The data of a successful login: the SDK's token.
 */
public class LoginData {
    public String token;
}
