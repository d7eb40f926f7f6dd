package renvedor.sergas;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import renvedor.sergas.dao.TarjetaDAO;
import renvedor.sergas.model.Tarjeta;
import standin.ServidorCitas;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as a person would, and the waits for the app's background tasks.
 */
class Pasos {

    /** The test's activity and stand-in, for a wait's message and for the test's end. */
    private static FragmentActivity actividad;
    private static ServidorCitas servidor;
    /** What the app's background tasks threw: on a device, each would end the app. */
    private static final List<Throwable> fallos = new CopyOnWriteArrayList<>();

    static ServidorCitas arrancarServidor() throws Exception {
        fallos.clear();
        Thread.setDefaultUncaughtExceptionHandler((hilo, fallo) -> fallos.add(fallo));
        return servidor = ServidorCitas.arrancar();
    }

    /**
     * Ends a test: lets the Snackbar on show run out its time, then stops the stand-in. The
     * library's SnackbarManager is one for the whole JVM, and Robolectric drops the pending timeout
     * when it resets the looper, so a Snackbar left on show stays the manager's current one in the
     * next test. That test's first Snackbar then waits behind it, held only by a weak reference,
     * and a collection in that moment loses it.
     */
    static void pararServidor() {
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        actividad = null;
        servidor.parar();
        if (!fallos.isEmpty()) {
            throw new AssertionError("Una tarea de la app falló", fallos.get(0));
        }
    }

    static MainActivity abrirApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        actividad = main;
        return main;
    }

    /** The screen the activity shows in its container. */
    static Fragment pantalla(FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static String texto(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void pulsar(FragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a field, which takes the focus (Robolectric's activity reports it only when told), and types. */
    static void escribir(FragmentActivity activity, int id, String texto) {
        EditText campo = (EditText) activity.findViewById(id);
        campo.requestFocus();
        shadowOf(activity).setCurrentFocus(campo);
        campo.setText(texto);
    }

    /**
     * Types a card in the card form: an old one with place digits, or, after the arrow, a new one
     * when lugar is null.
     */
    static void escribirTarjeta(FragmentActivity activity, String fecha, String iniciales1, String iniciales2, String sexo,
                                String control, String lugar, String numero, String nombre) {
        if (lugar == null) {
            pulsar(activity, R.id.forward);
        }
        escribir(activity, R.id.fechaNacEditText, fecha);
        escribir(activity, R.id.app1EditText, iniciales1);
        escribir(activity, R.id.app2EditText, iniciales2);
        escribir(activity, R.id.sexoEditText, sexo);
        escribir(activity, R.id.digitoControlET, control);
        if (lugar == null) {
            escribir(activity, R.id.editNumero, numero);
        } else {
            escribir(activity, R.id.cpEditText, lugar);
            escribir(activity, R.id.numeroEditText, numero);
        }
        escribir(activity, R.id.nombreUsuEditText, nombre);
    }

    static void escribirAna(FragmentActivity activity, String numero) {
        escribirTarjeta(activity, "800101", "PE", "LO", "1", "A7K", "15", numero, "Ana");
    }

    static void escribirXoan(FragmentActivity activity) {
        escribirTarjeta(activity, "751231", "VA", "RI", "0", "B2M", null, "4321", "Xoan");
    }

    static Tarjeta ana() {
        return new Tarjeta("800101", "PE", "LO", "1", "A7K", "0012345678", "15", "ANA", "0");
    }

    static Tarjeta xoan() {
        return new Tarjeta("751231", "VA", "RI", "0", "B2M", "4321", "", "XOAN", "1");
    }

    /** Saves the cards as the app does (logging in with each), then opens the main screen. */
    static MainActivity abrirAppCon(Tarjeta... tarjetas) throws Exception {
        MainActivity main = abrirApp();
        for (Tarjeta tarjeta : tarjetas) {
            new TarjetaDAO(main).anadirTarjeta(tarjeta, main);
        }
        return main;
    }

    /** From the main screen: the appointments entry, the stored card at that spinner position, next. */
    static void elegirTarjeta(MainActivity main, int posicion) {
        pulsar(main, R.id.citas);
        ((Spinner) main.findViewById(R.id.spinnerTarjetas)).setSelection(posicion);
        ShadowLooper.idleMainLooper();
        pulsar(main, R.id.nextButton);
    }

    /** The text of the Snackbar on show, or null. */
    static String snackbar(FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        TextView texto = (TextView) activity.findViewById(R.id.snackbar_text);
        return texto == null ? null : texto.getText().toString();
    }

    /** Waits until the app's requests to the stand-in stop, none for half a second. */
    static void esperarPeticiones(ServidorCitas servidor) throws Exception {
        int antes;
        do {
            antes = servidor.peticiones;
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        } while (servidor.peticiones != antes);
    }

    /** Runs the main looper until the condition holds, while the app's tasks work in the background. */
    static void esperar(Callable<Boolean> condicion) throws Exception {
        long fin = System.currentTimeMillis() + 20000;
        while (!condicion.call()) {
            if (System.currentTimeMillis() > fin) {
                Fragment fragment = pantalla(actividad);
                String aviso = snackbar(actividad);
                throw new AssertionError("La condición no se cumplió a tiempo: pantalla "
                        + (fragment == null ? null : fragment.getClass().getSimpleName())
                        + ", Snackbar " + (aviso == null ? "ninguno" : "\"" + aviso + "\"")
                        + ", peticiones al servidor " + (servidor == null ? null : servidor.peticiones));
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
