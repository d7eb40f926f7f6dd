package renvedor.sergas.model;

/**
 * Kind of health card; getTipo is the code stored in the tipo column: "0" old, "1" new.
 */
public enum TipoTarjeta {
    TARJETA_ANTIGUA("0"),
    TARJETA_NUEVA("1");

    private String tipo;

    TipoTarjeta(String tipo) {
        this.tipo = tipo;
    }

    public String getTipo() {
        return tipo;
    }
}
