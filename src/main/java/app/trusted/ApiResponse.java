package app.trusted;

/** An answer of the app's host: its HTTP status and its body, a JSONObject (empty when it held none). */
public final class ApiResponse {
    public final int status;
    public final Object body;

    public ApiResponse(int status, Object body) {
        this.status = status;
        this.body = body;
    }
}
