/*
 * Checked exception used by the site calls. getMensaje returns the message given, and the
 * two-argument form also passes it, with the cause, to Exception.
 */
package renvedor.sergas.utils;

public class MyException extends Exception {

    String code;
    String mensaje;

    public MyException() {
    }

    /**
     * The message is not passed to super here, so getMessage() returns null; read it with
     * getMensaje.
     */
    public MyException(String message) {
        this.mensaje = message;
    }

    public MyException(String message, Exception e) {
        super(message, e);
        this.mensaje = message;
    }

    public String getMensaje() {
        return mensaje;
    }

}
