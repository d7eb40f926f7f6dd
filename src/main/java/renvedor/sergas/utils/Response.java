package renvedor.sergas.utils;

/**
 * Outcome of a step, handed to the screens' unLoad: a code and the message to show.
 */
public class Response {

    public static final Integer OK_CODE = 0;
    public static final Integer ERROR_DATA_CODE = 1;
    public static final Integer ERROR_OPERATION_CODE = 2;

    private Integer code;
    private String message;

    public Response(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
