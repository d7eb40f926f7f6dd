package standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in server data (stubs/server/datos.json): the start page's notice, categories, centres,
 * professionals with their opening hours, services, and the patients with their cards and pending
 * appointments. Free times are the opening hours of the next diasVista days, less what is booked.
 * The server reads a fresh copy at each start and changes only that copy.
 */
public class Datos {

    public String aviso;
    public int diasVista;
    public List<Categoria> categorias = new ArrayList<>();
    public List<Centro> centros = new ArrayList<>();
    public List<Profesional> profesionales = new ArrayList<>();
    public List<Prestacion> prestaciones = new ArrayList<>();
    public List<Paciente> pacientes = new ArrayList<>();

    public static class Categoria {
        public String id;
        public String nombre;
    }

    public static class Centro {
        public String codigo;
        public String nombre;
    }

    /** Works on the ISO weekdays in dias, from desde to hasta, one appointment every minutos. */
    public static class Profesional {
        public String id;
        public String nombre;
        public String centro;
        public List<Integer> dias = new ArrayList<>();
        public String desde;
        public String hasta;
        public int minutos;
    }

    public static class Prestacion {
        public String id;
        public String nombre;
        public String categoria;
        public List<String> profesionales = new ArrayList<>();
        public boolean telefonica;
    }

    /** A free time: a professional's day and time. */
    static class Hueco {
        final Profesional profesional;
        final LocalDate dia;
        final String hora;

        Hueco(Profesional profesional, LocalDate dia, String hora) {
            this.profesional = profesional;
            this.dia = dia;
            this.hora = hora;
        }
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

    /** The service's free times from tomorrow on, at one centre and on one day when given. */
    List<Hueco> huecos(Prestacion prestacion, String centro, LocalDate dia) {
        List<Hueco> libres = new ArrayList<>();
        for (int d = 1; d <= diasVista; d++) {
            LocalDate fecha = LocalDate.now().plusDays(d);
            for (String id : prestacion.profesionales) {
                Profesional profesional = profesional(id);
                if ((dia == null || dia.equals(fecha)) && (centro == null || profesional.centro.equals(centro))
                        && profesional.dias.contains(fecha.getDayOfWeek().getValue())) {
                    for (LocalTime hora = LocalTime.parse(profesional.desde); hora.isBefore(LocalTime.parse(profesional.hasta));
                         hora = hora.plusMinutes(profesional.minutos)) {
                        if (!ocupada(profesional.id, fecha, hora.toString())) {
                            libres.add(new Hueco(profesional, fecha, hora.toString()));
                        }
                    }
                }
            }
        }
        libres.sort(Comparator.comparing(hueco -> hueco.dia + hueco.hora));
        return libres;
    }

    boolean ocupada(String profesional, LocalDate dia, String hora) {
        for (Paciente paciente : pacientes) {
            for (Cita cita : paciente.citas) {
                if (cita.profesional.equals(profesional) && cita.fecha.equals(dia.toString()) && cita.hora.equals(hora)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Books the time for the patient, as a new pending appointment. */
    void reservar(Paciente paciente, Prestacion prestacion, Hueco hueco, boolean telefonica) {
        Cita cita = new Cita();
        for (Paciente otro : pacientes) {
            for (Cita suya : otro.citas) {
                cita.id = Math.max(cita.id, suya.id);
            }
        }
        cita.id++;
        cita.profesional = hueco.profesional.id;
        cita.prestacion = prestacion.id;
        cita.fecha = hueco.dia.toString();
        cita.hora = hueco.hora;
        cita.telefonica = telefonica;
        paciente.citas.add(cita);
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
