package renvedor.sergas;

import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.ServidorCitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvedor.sergas.Pasos.abrirAppCon;
import static renvedor.sergas.Pasos.ana;
import static renvedor.sergas.Pasos.arrancarServidor;
import static renvedor.sergas.Pasos.elegirTarjeta;
import static renvedor.sergas.Pasos.esperar;
import static renvedor.sergas.Pasos.esperarPeticiones;
import static renvedor.sergas.Pasos.pantalla;
import static renvedor.sergas.Pasos.pararServidor;
import static renvedor.sergas.Pasos.pulsar;
import static renvedor.sergas.Pasos.texto;
import static renvedor.sergas.Pasos.xoan;

/**
 * The pending appointments of a card, their sharing, calendar and cancellation, against the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CitasPendientesTest {

    private ServidorCitas servidor;
    private MainActivity main;

    @Before
    public void arrancar() throws Exception {
        servidor = arrancarServidor();
        main = abrirAppCon(ana(), xoan());
    }

    @After
    public void parar() {
        pararServidor();
    }

    private RecyclerView lista() {
        return (RecyclerView) main.findViewById(R.id.my_recycler_view);
    }

    /** Opens the pending list of the stored card at that spinner position and waits for it. */
    private void consultar(int tarjeta) throws Exception {
        elegirTarjeta(main, tarjeta);
        pulsar(main, R.id.consultarCita);
        assertTrue(pantalla(main) instanceof ListaCitasFragment);
        esperar(() -> lista().getAdapter() != null);
    }

    private View fila(int posicion) {
        ShadowLooper.idleMainLooper();
        return lista().findViewHolderForAdapterPosition(posicion).itemView;
    }

    private String campo(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    private static final String PRIMERA = "Consulta - Presencial\nCentro: Centro de Saúde Norte\n"
            + "Médico: Dra. Marta Souto Rey\nTraiga los informes del hospital.\nHora: 09:15";

    @Test
    public void consultarListaLasCitasDeLaTarjetaYSinCitasMuestraElTextoVacio() throws Exception {
        consultar(1);
        assertEquals(2, lista().getAdapter().getItemCount());
        assertEquals("20/01/2027 09:15", campo(fila(0), R.id.head));
        assertEquals(PRIMERA, campo(fila(0), R.id.description));
        assertEquals("22/01/2027 08:40", campo(fila(1), R.id.head));
        assertEquals("Cura - Presencial\nCentro: Centro de Saúde Norte\nMédico: Laura Pena Gil (enfermera)\nHora: 08:40",
                campo(fila(1), R.id.description));

        main.getSupportFragmentManager().popBackStackImmediate();
        main.getSupportFragmentManager().popBackStackImmediate();
        main.getSupportFragmentManager().popBackStackImmediate();
        consultar(2);
        assertEquals(0, lista().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptytext).getVisibility());
        assertEquals("No tiene citas pendientes", texto(main, R.id.emptytext));
    }

    @Test
    public void compartirEnviaLaDescripcionYLaFecha() throws Exception {
        consultar(1);
        fila(0).findViewById(R.id.share).performClick();
        Intent elegir = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        Intent enviar = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        assertEquals(PRIMERA + "\n20/01/2027 09:15", enviar.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void elCalendarioRecibeUnEventoDeTodoElDia() throws Exception {
        consultar(1);
        fila(0).findViewById(R.id.editButton).performClick();
        Intent evento = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, evento.getAction());
        assertEquals("vnd.android.cursor.item/event", evento.getType());
        assertEquals("Cita médica", evento.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Centro: Centro de Saúde Norte", evento.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("ANA PEREZ LOPEZ\n20/01/2027 09:15\n" + PRIMERA, evento.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertTrue(evento.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        Date dia = new SimpleDateFormat("dd/MM/yyyy").parse("20/01/2027");
        assertEquals(dia.getTime(), evento.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void anularPideConfirmacionYQuitaLaCitaDelServidorYDeLaLista() throws Exception {
        consultar(1);
        View anular = fila(0).findViewById(R.id.removeButton);
        anular.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, lista().getAdapter().getItemCount());
        assertEquals(2, servidor.datos.pacientes.get(0).citas.size());

        anular.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        esperar(() -> lista().getAdapter().getItemCount() == 1);
        assertEquals(1, servidor.datos.pacientes.get(0).citas.size());
        assertEquals(2, servidor.datos.pacientes.get(0).citas.get(0).id);
        assertEquals("22/01/2027 08:40", campo(fila(0), R.id.head));

        // The row that moved up puts its own appointment in the calendar.
        fila(0).findViewById(R.id.editButton).performClick();
        Intent evento = shadowOf(main).getNextStartedActivity();
        assertTrue(evento.getStringExtra(CalendarContract.Events.DESCRIPTION).startsWith("ANA PEREZ LOPEZ\n22/01/2027 08:40\n"));
    }

    @Test
    public void dosAnulacionesSeguidasQuitanCadaUnaSuCita() throws Exception {
        consultar(1);
        View primera = fila(0).findViewById(R.id.removeButton);
        View segunda = fila(1).findViewById(R.id.removeButton);
        primera.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        segunda.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        esperar(() -> lista().getAdapter().getItemCount() == 0);
        assertTrue(servidor.datos.pacientes.get(0).citas.isEmpty());
    }

    @Test
    public void sinConexionLaListaDiceQueFallaLaConexion() throws Exception {
        elegirTarjeta(main, 1);
        servidor.parar();
        pulsar(main, R.id.consultarCita);
        esperar(() -> lista().getAdapter() != null);
        assertEquals("Error de conexión, inténtelo más tarde", texto(main, R.id.emptytext));
    }

    @Test
    public void atrasMientrasCarganLasCitasVuelveAlMenu() throws Exception {
        elegirTarjeta(main, 1);
        pulsar(main, R.id.consultarCita);
        pantalla(main).getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        esperarPeticiones(servidor);
        assertTrue(pantalla(main) instanceof OptionCitasFragment);
    }

    @Test
    public void unaCitaQueElServidorYaNoTieneSeQuedaEnLaLista() throws Exception {
        consultar(1);
        servidor.datos.pacientes.get(0).citas.remove(0);
        int peticiones = servidor.peticiones;
        fila(0).findViewById(R.id.removeButton).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        esperarPeticiones(servidor);
        assertEquals(2, lista().getAdapter().getItemCount());
        assertEquals(peticiones + 1, servidor.peticiones);
    }

    @Test
    public void elBotonDeAnadirPideCitaConLaMismaTarjeta() throws Exception {
        consultar(1);
        pulsar(main, R.id.fab);
        assertTrue(pantalla(main) instanceof NewCrearCitaFragment);
        assertEquals("Solicitando cita para: ANA", texto(main, R.id.textoDescriptivo));
        esperar(() -> main.findViewById(R.id.spinnerTipoCita).getVisibility() == View.VISIBLE);
        esperarPeticiones(servidor);
    }
}
