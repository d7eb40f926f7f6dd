package renvedor.sergas;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Datos;
import standin.ServidorCitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static renvedor.sergas.Pasos.abrirAppCon;
import static renvedor.sergas.Pasos.ana;
import static renvedor.sergas.Pasos.arrancarServidor;
import static renvedor.sergas.Pasos.elegirTarjeta;
import static renvedor.sergas.Pasos.esperar;
import static renvedor.sergas.Pasos.esperarPeticiones;
import static renvedor.sergas.Pasos.pantalla;
import static renvedor.sergas.Pasos.pararServidor;
import static renvedor.sergas.Pasos.pulsar;
import static renvedor.sergas.Pasos.snackbar;
import static renvedor.sergas.Pasos.texto;

/**
 * Requesting an appointment step by step and confirming it, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PedirCitaTest {

    /**
     * The tests read and change servidor.datos directly: the booked appointment is read back from
     * it, the categories are cleared, and a rival booking is added.
     */
    private ServidorCitas servidor;
    private MainActivity main;

    @Before
    public void arrancar() throws Exception {
        servidor = arrancarServidor();
        // The activity opens with the card from ana() already stored, so pedir can pick it at
        // position 1 of the card spinner.
        main = abrirAppCon(ana());
    }

    @After
    public void parar() {
        // Stopping after each test lets the next test start a server that, as Datos notes, reads
        // its data afresh, so bookings made here don't carry over.
        pararServidor();
    }

    private Spinner spinner(int id) {
        return (Spinner) main.findViewById(id);
    }

    private boolean visible(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits until the step's spinner shows and nothing is loading. */
    private void esperarPaso(int id) throws Exception {
        // Both conditions are needed because a step's spinner can become visible while its page is
        // still loading.
        esperar(() -> visible(id) && !visible(R.id.loading_img));
    }

    /** The spinner's entries after its hint. */
    private List<String> opciones(int id) {
        List<String> opciones = new ArrayList<>();
        // The loop starts at 1 to skip the hint row at position 0. For the category step it gives
        // ["Medicina de familia", "Enfermería"].
        for (int i = 1; i < spinner(id).getAdapter().getCount(); i++) {
            opciones.add(spinner(id).getAdapter().getItem(i).toString());
        }
        return opciones;
    }

    private void elegir(int id, int posicion) {
        spinner(id).setSelection(posicion);
        // Lets the selection callbacks that the Spinner posts run before next is tapped, so the
        // fragment sees the new choice.
        ShadowLooper.idleMainLooper();
        pulsar(main, R.id.nextButton);
    }

    /** From the main screen to the categories of the stored card. */
    private void pedir() throws Exception {
        // Position 1 is the first stored card, after the card spinner's hint.
        elegirTarjeta(main, 1);
        pulsar(main, R.id.pedirCita);
        esperarPaso(R.id.spinnerTipoCita);
    }

    /** Medicina de familia, Renovación de receta (one centre, so straight to the days), first day. */
    private void pedirRecetaHastaLasHoras() throws Exception {
        pedir();
        elegir(R.id.spinnerTipoCita, 1);
        esperarPaso(R.id.spinnerTipoConsulta);
        // Position 2 of the service spinner is "Renovación de receta".
        elegir(R.id.spinnerTipoConsulta, 2);
        esperarPaso(R.id.spinnerFecha);
        // With one centre the centre step is skipped, and its spinner stays disabled.
        assertFalse(spinner(R.id.spinnerCentro).isEnabled());
        elegir(R.id.spinnerFecha, 1);
        esperarPaso(R.id.spinnerHoraAjustada);
    }

    /** The back arrow; the step before shows again once its page has been fetched. */
    private void atras(int pasoAnterior) throws Exception {
        pulsar(main, R.id.backButton);
        // Waits for the request that the back arrow starts, so esperarPaso checks the screen as it
        // is after that page arrives.
        esperarPeticiones(servidor);
        esperarPaso(pasoAnterior);
    }

    @Test
    public void pedirRecorreCadaPasoYConfirmarReservaPorTelefono() throws Exception {
        pedir();
        assertEquals(Arrays.asList("Medicina de familia", "Enfermería"), opciones(R.id.spinnerTipoCita));
        // The category step shows the alerta_covid string resource.
        assertEquals(main.getString(R.string.alerta_covid), texto(main, R.id.textoAlerta));
        elegir(R.id.spinnerTipoCita, 1);
        esperarPaso(R.id.spinnerTipoConsulta);
        assertEquals(Arrays.asList("Consulta", "Renovación de receta"), opciones(R.id.spinnerTipoConsulta));
        elegir(R.id.spinnerTipoConsulta, 1);
        esperarPaso(R.id.spinnerCentro);
        assertEquals(Arrays.asList("Centro de Saúde Norte", "Centro de Saúde Sur"), opciones(R.id.spinnerCentro));
        // Position 2 is "Centro de Saúde Sur".
        elegir(R.id.spinnerCentro, 2);
        esperarPaso(R.id.spinnerFecha);
        String dia = opciones(R.id.spinnerFecha).get(0);
        // The pattern accepts either weekday because the first free day depends on the day the
        // test runs: Datos.huecos counts from tomorrow. The range runs from the first to the last
        // free time of that day.
        assertTrue(dia, dia.matches("(MARTES|JUEVES) \\d\\d/\\d\\d/\\d\\d 16:00-16:40"));
        elegir(R.id.spinnerFecha, 1);
        esperarPaso(R.id.spinnerHoraAjustada);
        assertEquals(Arrays.asList("16:00", "16:20", "16:40"), opciones(R.id.spinnerHoraAjustada));
        elegir(R.id.spinnerHoraAjustada, 1);

        esperar(() -> pantalla(main) instanceof ConfirmarCitaFragment);
        // Turns the entry's dd/mm/yy into the summary's dd/mm/20yy. For "JUEVES dd/mm/yy
        // 16:00-16:40" it takes the six characters after the space ("dd/mm/"), adds "20", then the
        // two year digits.
        String fecha = dia.substring(dia.indexOf(' ') + 1, dia.indexOf(' ') + 7) + "20" + dia.substring(dia.indexOf(' ') + 7, dia.indexOf(' ') + 9);
        assertEquals("Paciente: ANA PEREZ LOPEZ\nPrestación: Consulta\nLugar: Centro de Saúde Sur\nMédico: Dr. Xosé Vila Mera\n"
                + "Fecha: " + fecha + " 16:00", texto(main, R.id.textoResumen));
        // For Consulta at the Sur centre the doctor alert and the phone option show. For the
        // prescription path in the last test both are hidden.
        assertTrue(visible(R.id.textoAlertaMedico));
        assertTrue(visible(R.id.textoAlerta));
        CheckBox telefonica = (CheckBox) main.findViewById(R.id.checkTelefonica);
        assertTrue(visible(R.id.checkTelefonica) && telefonica.isEnabled() && !telefonica.isChecked());
        telefonica.performClick();
        // Waits for the server's pending requests before the confirm tap.
        esperarPeticiones(servidor);
        pulsar(main, R.id.confirmarButton);
        esperar(() -> pantalla(main) instanceof MainFragment);
        assertEquals("Cita confirmada", ShadowToast.getTextOfLatestToast());

        // Ana's two existing appointments come first, and Datos.reservar appends the new one, so
        // it is at index 2.
        Datos.Cita reservada = servidor.datos.pacientes.get(0).citas.get(2);
        assertEquals("P2", reservada.profesional);
        assertEquals("16:00", reservada.hora);
        assertTrue(reservada.telefonica);

        elegirTarjeta(main, 1);
        pulsar(main, R.id.consultarCita);
        esperar(() -> ((android.support.v7.widget.RecyclerView) main.findViewById(R.id.my_recycler_view)).getAdapter() != null);
        // Three rows: the two earlier appointments plus the one just booked.
        assertEquals(3, ((android.support.v7.widget.RecyclerView) main.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());

        main.getSupportFragmentManager().popBackStackImmediate();
        pulsar(main, R.id.pedirCita);
        esperarPaso(R.id.spinnerTipoCita);
        elegir(R.id.spinnerTipoCita, 1);
        esperarPaso(R.id.spinnerTipoConsulta);
        elegir(R.id.spinnerTipoConsulta, 1);
        esperarPaso(R.id.spinnerCentro);
        elegir(R.id.spinnerCentro, 2);
        esperarPaso(R.id.spinnerFecha);
        // The booked 16:00 slot is now taken, because Datos.ocupada removes it from the free
        // times, so the same first day's range starts at 16:20.
        assertEquals(dia.replace("16:00-", "16:20-"), opciones(R.id.spinnerFecha).get(0));
    }

    @Test
    public void unServicioSinHorasLibresMuestraElMensajeDelServidor() throws Exception {
        pedir();
        // Position 2 is Enfermería, and service position 2 is Extracción.
        elegir(R.id.spinnerTipoCita, 2);
        esperarPaso(R.id.spinnerTipoConsulta);
        assertEquals(Arrays.asList("Cura", "Extracción"), opciones(R.id.spinnerTipoConsulta));
        elegir(R.id.spinnerTipoConsulta, 2);
        esperar(() -> "No hay citas libres para Extracción".equals(snackbar(main)));
        esperarPaso(R.id.spinnerTipoConsulta);
        // After the server's message the flow stays on the service step, and the centre step never
        // shows.
        assertFalse(visible(R.id.spinnerCentro));
    }

    @Test
    public void siLasCategoriasNoCarganAvisaYVuelveAlMenu() throws Exception {
        // With the served categories set to null, the app shows the connection error and stays on
        // OptionCitasFragment.
        servidor.datos.categorias = null;
        elegirTarjeta(main, 1);
        pulsar(main, R.id.pedirCita);
        esperar(() -> pantalla(main) instanceof OptionCitasFragment);
        assertEquals("Error de conexión, inténtelo más tarde", snackbar(main));
    }

    @Test
    public void sinConexionEnLasHorasAvisaYSigueEnLasHoras() throws Exception {
        pedirRecetaHastaLasHoras();
        // From here on every request fails, first the one for the chosen time, then the reload of
        // the days on back.
        servidor.parar();
        elegir(R.id.spinnerHoraAjustada, 1);
        esperar(() -> "Error seleccionando hora, vuelva a inciar la petición".equals(snackbar(main)));
        esperarPaso(R.id.spinnerHoraAjustada);

        // Moves the looper's clock five seconds on, so the first snackbar's time passes before the
        // back tap and the next wait can match the new message.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        pulsar(main, R.id.backButton);
        esperar(() -> "Error cargando fechas, vuelva a inciar la petición".equals(snackbar(main)));
        esperarPaso(R.id.spinnerHoraAjustada);
    }

    @Test
    public void atrasVuelveUnPasoEnCadaEtapa() throws Exception {
        pedirRecetaHastaLasHoras();
        atras(R.id.spinnerFecha);
        assertFalse(visible(R.id.spinnerHoraAjustada));

        // The back key: with one centre, from the days back to the services.
        View vista = pantalla(main).getView();
        // Sends a full press of the back key, down then up, to the fragment's view.
        vista.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        vista.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        esperarPeticiones(servidor);
        esperarPaso(R.id.spinnerTipoConsulta);
        // Moves the clock 600 ms on, so delayed view changes for this step have run before the
        // visibility checks.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(visible(R.id.spinnerFecha));
        assertTrue(spinner(R.id.spinnerTipoConsulta).isEnabled());

        atras(R.id.spinnerTipoCita);
        assertFalse(visible(R.id.spinnerTipoConsulta));
        pulsar(main, R.id.backButton);
        // Back from the first step goes to the menu screen without a server request, so it is
        // checked at once.
        assertTrue(pantalla(main) instanceof OptionCitasFragment);
    }

    @Test
    public void unaHoraQueOtroReservaAntesDeConfirmarNoSeReserva() throws Exception {
        pedirRecetaHastaLasHoras();
        elegir(R.id.spinnerHoraAjustada, 1);
        esperar(() -> pantalla(main) instanceof ConfirmarCitaFragment);
        // The prescription service offers no phone option and no doctor alert.
        assertFalse(visible(R.id.checkTelefonica));
        assertFalse(visible(R.id.textoAlertaMedico));

        // (?s) lets .* cross the summary's earlier lines. Splitting "dd/MM/yyyy HH:mm" on '/' or '
        // ' gives [dd, MM, yyyy, HH:mm].
        String[] fecha = texto(main, R.id.textoResumen).replaceAll("(?s).*Fecha: ", "").split("[/ ]");
        Datos.Cita otra = new Datos.Cita();
        otra.id = 99;
        otra.profesional = "P1";
        otra.prestacion = "REC";
        // Rebuilt as yyyy-MM-dd, the form Datos.ocupada compares against LocalDate.toString().
        otra.fecha = fecha[2] + "-" + fecha[1] + "-" + fecha[0];
        otra.hora = fecha[3];
        // The rival booking goes to another patient (index 1). Datos.ocupada checks every patient,
        // so the time counts as taken.
        servidor.datos.pacientes.get(1).citas.add(otra);

        pulsar(main, R.id.confirmarButton);
        esperar(() -> "La hora elegida ya no está libre, elija otra".equals(snackbar(main)));
        assertTrue(pantalla(main) instanceof ConfirmarCitaFragment);
        // Ana still has only her two appointments, so nothing was booked.
        assertEquals(2, servidor.datos.pacientes.get(0).citas.size());
    }
}
