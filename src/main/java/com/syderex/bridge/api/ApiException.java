/*
 * An unchecked exception that carries an HTTP-style status, a machine-readable code and a JSON
 * details object. Static factories produce the 400, 404, 409 and 422 forms.
 */
package com.syderex.bridge.api;

import com.google.gson.JsonObject;

public final class ApiException extends RuntimeException {
    private final int status;
    private final String code;
    private final JsonObject details;

    public ApiException(int status, String code, String message) {
        this(status, code, message, new JsonObject());
    }

    public ApiException(int status, String code, String message, JsonObject details) {
        super(message);
        this.status = status;
        this.code = code;
        // A null details argument is replaced with an empty object, so details() never returns
        // null.
        this.details = details == null ? new JsonObject() : details;
    }

    public int status() { return status; }
    public String code() { return code; }
    public JsonObject details() { return details; }

    /**
     * Always uses the fixed code INVALID_ARGUMENT with status 400. Every failure raised in Jsons
     * goes through this factory.
     */
    public static ApiException invalid(String message) {
        return new ApiException(400, "INVALID_ARGUMENT", message);
    }

    public static ApiException notFound(String code, String message) {
        return new ApiException(404, code, message);
    }

    public static ApiException conflict(String code, String message, JsonObject details) {
        return new ApiException(409, code, message, details);
    }

    public static ApiException unsupported(String message) {
        return new ApiException(422, "UNSUPPORTED_COMPONENT", message);
    }
}
