/*
 * Holds one health card's fields as strings plus its TipoTarjeta and database id, and is
 * Serializable. Values come in through the constructor, whose last argument is the stored tipo
 * string; afterwards only id and control can be changed. getCip and getNss build identifiers by
 * joining fields, stringify gives a full dump including id and tipo, and toString shows only name
 * and birth date.
 */
package renvedor.sergas.model;

import java.io.Serializable;

public class Tarjeta implements Serializable {

	private int id;

	private String fechaNacimiento;

	private String iniciales1;

	private String iniciales2;

	private String sexo;

    private String nombre;

	private String control;

	private String numero;

	private String digitosLugar;

    private TipoTarjeta tipo;

	/**
	 * numero comes before digitosLugar here. Any tipo_ other than TARJETA_ANTIGUA's getTipo()
	 * string, including null, gives TARJETA_NUEVA, since equals is called on the constant's
	 * string.
	 */
	public Tarjeta(String fechaNacimiento, String iniciales1, String iniciales2, String sexo, String control, String numero, String digitosLugar, String nombre, String tipo_) {
		this.fechaNacimiento = fechaNacimiento;
		this.iniciales1 = iniciales1;
		this.sexo = sexo;
		this.iniciales2 = iniciales2;
		this.control = control;
		this.numero = numero;
		this.digitosLugar = digitosLugar;
        this.nombre = nombre;
        this.tipo = TipoTarjeta.TARJETA_ANTIGUA.getTipo().equals(tipo_)?TipoTarjeta.TARJETA_ANTIGUA:TipoTarjeta.TARJETA_NUEVA;
	}

	// Getters y setters

	public String getCip() {
		// Joins the fields without separators, e.g. "800101", "AB", "CD", "1" and "23" give
		// "800101ABCD123".
		return fechaNacimiento + iniciales1 + iniciales2 + sexo + control;
	}

	public String getNss() {
		return digitosLugar + numero;
	}

	/**
	 * Returns numero alone, the trailing part of getNss.
	 */
	public String getSns() {
		return numero;
	}


	public int getId(){
		return id;
	}

	public void setId(int id){
		this.id = id;
	}

	public String getFechaNacimiento() {
		return fechaNacimiento;
	}

	public String getIniciales1() {
		return iniciales1;
	}

	public String getIniciales2() {
		return iniciales2;
	}

	public String getSexo() {
		return sexo;
	}

    public String getNombre() {
        return nombre;
    }

    public String getControl() {
		return control;
	}

	public void setControl(String control) {
		this.control = control;
	}

	public String getDigitosLugar() {
		return digitosLugar;
	}

	public String getNumero() {
		return numero;
	}

    public TipoTarjeta getTipo() {
        return tipo;
    }

    @Override
	public String toString() {
		return getNombre()+" "+getFechaNacimiento();
	}

    public String stringify(){
        return "Tarjeta{" +
                "id=" + id +
                ", fechaNacimiento='" + fechaNacimiento + '\'' +
                ", iniciales1='" + iniciales1 + '\'' +
                ", iniciales2='" + iniciales2 + '\'' +
                ", nombre='" + nombre + '\'' +
                ", sexo=" + sexo +
                ", control='" + control + '\'' +
                ", digitosLugar='" + digitosLugar + '\'' +
                ", numero='" + numero + '\'' +
                ", tipo='" + tipo.getTipo() + '\'' +
                '}';
    }
}
