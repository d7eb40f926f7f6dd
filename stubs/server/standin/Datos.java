package standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in server data (stubs/server/datos.json): centres, professionals, services, and the
 * patients with their cards and pending appointments. The server reads a fresh copy at each start
 * and changes only that copy.
 */
public class Datos {

    public List<Centro> centros = new ArrayList<>();
    public List<Profesional> profesionales = new ArrayList<>();
    public List<Prestacion> prestaciones = new ArrayList<>();
    public List<Paciente> pacientes = new ArrayList<>();

    public static class Centro {
        public String codigo;
        public String nombre;
    }

    public static class Profesional {
        public String id;
        public String nombre;
        public String centro;
    }

    public static class Prestacion {
        public String id;
        public String nombre;
    }

    /** A pending appointment: date yyyy-MM-dd, time HH:mm, and a note for the patient or null. */
    public static class Cita {
        public int id;
        public String profesional;
        public String prestacion;
        public String fecha;
        public String hora;
        public boolean telefonica;
        public String nota;
    }

    public static class Paciente {
        public String nombre;
        public String tipo;
        public String fechaNacimiento;
        public String iniciales1;
        public String iniciales2;
        public String sexo;
        public String control;
        public String digitosLugar;
        public String numero;
        public String medico;
        public List<Cita> citas = new ArrayList<>();

        /** The card's CIP, joined in the order the app joins it. */
        String cip() {
            return fechaNacimiento + iniciales1 + iniciales2 + sexo + control;
        }

        /** True when the posted CIP and number (NSS of an old card, SNS of a new one) are this card's. */
        boolean esTarjeta(boolean antigua, String cip, String numeroEnviado) {
            String propio = antigua ? digitosLugar + numero : numero;
            return antigua == "antigua".equals(tipo) && cip().equals(cip) && propio.equals(numeroEnviado);
        }
    }

    static Datos leer(Path fichero) throws IOException {
        try (Reader reader = Files.newBufferedReader(fichero, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Datos.class);
        }
    }

    Centro centro(String codigo) {
        for (Centro centro : centros) {
            if (centro.codigo.equals(codigo)) {
                return centro;
            }
        }
        return null;
    }

    Profesional profesional(String id) {
        for (Profesional profesional : profesionales) {
            if (profesional.id.equals(id)) {
                return profesional;
            }
        }
        return null;
    }

    Prestacion prestacion(String id) {
        for (Prestacion prestacion : prestaciones) {
            if (prestacion.id.equals(id)) {
                return prestacion;
            }
        }
        return null;
    }

    Paciente paciente(boolean antigua, String cip, String numero) {
        for (Paciente paciente : pacientes) {
            if (paciente.esTarjeta(antigua, cip, numero)) {
                return paciente;
            }
        }
        return null;
    }
}
