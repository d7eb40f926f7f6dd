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
 * Stand-in server data (stubs/server/datos.json): the patients and their cards. The server reads a
 * fresh copy at each start and changes only that copy.
 */
public class Datos {

    public List<Paciente> pacientes = new ArrayList<>();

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

    Paciente paciente(boolean antigua, String cip, String numero) {
        for (Paciente paciente : pacientes) {
            if (paciente.esTarjeta(antigua, cip, numero)) {
                return paciente;
            }
        }
        return null;
    }
}
