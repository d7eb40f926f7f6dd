package renvedor.sergas.model;

import java.util.Date;

/**
 * A pending appointment as read from its detail page; codigo is the id of its link in the list.
 */
public class Cita {

    private String centro;
    private String fecha;
    private String especialidad;
    private String nombre;
    private String doctor;
    private String codigo;
    private Date fechaD;
    private String hora;

    public Cita(String centro, String fecha, String especialidad, String nombre, String doctor, String codigo, Date fechaD, String hora) {
        this.centro = centro;
        this.fecha = fecha;
        this.especialidad = especialidad;
        this.nombre = nombre;
        this.doctor = doctor;
        this.codigo = codigo;
        this.fechaD = fechaD;
        this.hora = hora;
    }

    public String getCentro() {
        return centro;
    }

    public String getFecha() {
        return fecha;
    }

    public String getCodigo() {
        return codigo;
    }

    public Date getFechaD() {
        return fechaD;
    }

    /**
     * The row's text: service, centre, professional and, when known, the time.
     */
    public String toStringReduce() {
        return especialidad + "\n" + centro + "\n" + doctor + (hora != null ? "\nHora: " + hora : "");
    }

    @Override
    public String toString() {
        return nombre + "\n" + fecha + "\n" + toStringReduce();
    }
}
