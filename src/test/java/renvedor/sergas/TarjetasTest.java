package renvedor.sergas;

import android.app.backup.BackupHelper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import renvedor.sergas.backup.MyBackupAgent;
import renvedor.sergas.dao.TarjetaDAO;
import renvedor.sergas.model.Tarjeta;
import renvedor.sergas.model.TipoTarjeta;
import renvedor.sergas.utils.Constantes;
import renvedor.sergas.utils.Helper;
import standin.ServidorCitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvedor.sergas.Pasos.abrirApp;
import static renvedor.sergas.Pasos.ana;
import static renvedor.sergas.Pasos.arrancarServidor;
import static renvedor.sergas.Pasos.escribir;
import static renvedor.sergas.Pasos.escribirAna;
import static renvedor.sergas.Pasos.escribirXoan;
import static renvedor.sergas.Pasos.esperar;
import static renvedor.sergas.Pasos.pantalla;
import static renvedor.sergas.Pasos.pararServidor;
import static renvedor.sergas.Pasos.pulsar;
import static renvedor.sergas.Pasos.snackbar;
import static renvedor.sergas.Pasos.texto;
import static renvedor.sergas.Pasos.xoan;

/**
 * The card jobs, from MainActivity, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TarjetasTest {

    private ServidorCitas servidor;
    private MainActivity main;

    @Before
    public void arrancar() throws Exception {
        servidor = arrancarServidor();
        // Unlike the appointment tests, the app opens here with no stored card.
        main = abrirApp();
    }

    @After
    public void parar() {
        pararServidor();
    }

    private List<Tarjeta> guardadas() {
        // A fresh DAO each time reads the database itself, not what the list is showing.
        return new TarjetaDAO(main).obtenerTodasTarjetas();
    }

    /** Taps the form's Add and waits for the screen that should follow. */
    private void anadirHasta(Class<?> siguiente) throws Exception {
        pulsar(main, R.id.addButton);
        esperar(() -> siguiente.isInstance(pantalla(main)));
    }

    private void anadirHastaElAviso(String aviso) throws Exception {
        pulsar(main, R.id.addButton);
        esperar(() -> aviso.equals(snackbar(main)));
    }

    private String fila(int posicion, int id) {
        RecyclerView lista = (RecyclerView) main.findViewById(R.id.my_recycler_view);
        // Lets the RecyclerView lay out its rows first. findViewHolderForAdapterPosition gives
        // null for a row that hasn't been laid out.
        ShadowLooper.idleMainLooper();
        return ((TextView) lista.findViewHolderForAdapterPosition(posicion).itemView.findViewById(id)).getText().toString();
    }

    private int filas() {
        ShadowLooper.idleMainLooper();
        // Idles first so a change to the adapter is counted.
        return ((RecyclerView) main.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount();
    }

    /**
     * A pull ends in a view animation that Robolectric doesn't draw, so this calls the listener
     * that the layout calls at its end.
     */
    private void tirarHaciaAbajo(SwipeRefreshLayout vista) throws Exception {
        // Reads the private mListener field of the support SwipeRefreshLayout; getDeclaredField
        // throws NoSuchFieldException if that field is absent.
        Field escucha = SwipeRefreshLayout.class.getDeclaredField("mListener");
        escucha.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) escucha.get(vista)).onRefresh();
    }

    /** The layout listeners on the activity's content, where the card forms put theirs. */
    private int escuchasDelContenido() {
        // mOnGlobalLayoutListeners is null until a listener is added, so null counts as zero
        // listeners.
        Object escuchas = ReflectionHelpers.getField(main.findViewById(android.R.id.content).getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return escuchas == null ? 0 : ReflectionHelpers.<Integer>callInstanceMethod(escuchas, "size");
    }

    private void guardarConElFormulario() throws Exception {
        pulsar(main, R.id.tarjetas);
        pulsar(main, R.id.addButton);
        escribirAna(main, "0012345678");
        anadirHasta(ListaTarjetasFragment.class);
    }

    @Test
    public void anadirUnaTarjetaAntiguaYUnaNuevaLasGuardaYLaListaLasMuestraYRecarga() throws Exception {
        guardarConElFormulario();
        int escuchas = escuchasDelContenido();
        pulsar(main, R.id.addButton);
        escribirXoan(main);
        // With no field holding the focus.
        shadowOf(main).setCurrentFocus(null);
        anadirHasta(ListaTarjetasFragment.class);
        // The count after a second form is the same as after the first, so each form's layout
        // listener is gone once it has finished.
        assertEquals(escuchas, escuchasDelContenido());

        List<Tarjeta> tarjetas = guardadas();
        assertEquals(2, tarjetas.size());
        assertEquals("800101PELO1A7K", tarjetas.get(0).getCip());
        // The old card is kept by its CIP, and the new card by its SNS.
        assertEquals(TipoTarjeta.TARJETA_ANTIGUA, tarjetas.get(0).getTipo());
        assertEquals("4321", tarjetas.get(1).getSns());
        assertEquals(TipoTarjeta.TARJETA_NUEVA, tarjetas.get(1).getTipo());
        assertEquals("ANA", fila(0, R.id.name_text));
        // The old card's row shows two parts joined by " / ". The new card's row shows only its
        // number.
        assertEquals("15 / 0012345678", fila(0, R.id.cpCod));
        assertEquals("XOAN", fila(1, R.id.name_text));
        assertEquals("4321", fila(1, R.id.cpCod));

        new TarjetaDAO(main).eliminarTarjeta(tarjetas.get(0).getId());
        // Deleting in the database doesn't change the list, which still has two rows until the
        // pull reloads it.
        assertEquals(2, filas());
        tirarHaciaAbajo((SwipeRefreshLayout) main.findViewById(R.id.swipe_container));
        assertEquals(1, filas());
        assertEquals("XOAN", fila(0, R.id.name_text));
    }

    @Test
    public void unNumeroIncorrectoNoSeGuardaYUnCampoVacioNoLlegaAlServidor() throws Exception {
        pulsar(main, R.id.tarjetas);
        pulsar(main, R.id.addButton);
        escribirAna(main, "0099999999");
        anadirHastaElAviso("Tarjeta incorrecta");
        assertTrue(pantalla(main) instanceof NeedToCreateAccFragment);
        assertTrue(guardadas().isEmpty());

        int peticiones = servidor.peticiones;
        escribir(main, R.id.sexoEditText, "");
        pulsar(main, R.id.addButton);
        assertEquals("Algún campo no está cubierto", snackbar(main));
        // An unchanged request count shows the empty field was rejected before any request went
        // out.
        assertEquals(peticiones, servidor.peticiones);
        assertTrue(guardadas().isEmpty());
    }

    @Test
    public void elLoginTambienValeConElIdiomaGallego() throws Exception {
        // commit() writes the language before the login, so the Galician setting is in force for
        // it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("language", "ga").commit();
        guardarConElFormulario();
        assertEquals(1, guardadas().size());
    }

    @Test
    public void editarUnaTarjetaAbreElFormularioLlenoYActualizaSuFila() throws Exception {
        guardarConElFormulario();
        RecyclerView lista = (RecyclerView) main.findViewById(R.id.my_recycler_view);
        ShadowLooper.idleMainLooper();
        lista.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.editButton).performClick();
        assertTrue(pantalla(main) instanceof NeedToCreateAccFragment);
        assertEquals("0012345678", texto(main, R.id.numeroEditText));
        // In edit mode the forward control is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.forward).getVisibility());

        escribir(main, R.id.nombreUsuEditText, "Ana madre");
        anadirHasta(ListaTarjetasFragment.class);
        assertEquals(1, guardadas().size());
        // Still one card, with the edited name in upper case, so the edit updated the card instead
        // of adding one.
        assertEquals("ANA MADRE", fila(0, R.id.name_text));
    }

    @Test
    public void borrarUnaTarjetaPideConfirmacion() throws Exception {
        guardarConElFormulario();
        RecyclerView lista = (RecyclerView) main.findViewById(R.id.my_recycler_view);
        ShadowLooper.idleMainLooper();
        View borrar = lista.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.removeButton);

        borrar.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button leaves both the row and the stored card.
        assertEquals(1, filas());
        assertEquals(1, guardadas().size());

        borrar.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, filas());
        assertTrue(guardadas().isEmpty());
    }

    @Test
    public void elMenuDeCitasOfreceLasTarjetasGuardadasTrasLaPista() throws Exception {
        pulsar(main, R.id.citas);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptytext).getVisibility());
        // With no stored card the menu shows the empty text and hides the card spinner.
        assertEquals(View.GONE, main.findViewById(R.id.spinnerTarjetas).getVisibility());
        main.getSupportFragmentManager().popBackStackImmediate();

        guardarConElFormulario();
        main.getSupportFragmentManager().popBackStackImmediate();
        pulsar(main, R.id.citas);
        Spinner tarjetas = (Spinner) main.findViewById(R.id.spinnerTarjetas);
        // Two entries: the hint at position 0 and the one stored card.
        assertEquals(2, tarjetas.getAdapter().getCount());
        assertEquals("Seleccione una tarjeta", tarjetas.getAdapter().getItem(0).toString());
        assertEquals(View.GONE, main.findViewById(R.id.emptytext).getVisibility());

        pulsar(main, R.id.nextButton);
        // With the hint still selected, next only warns.
        assertEquals("No ha seleccionado ninguna tarjeta", snackbar(main));
        tarjetas.setSelection(1);
        ShadowLooper.idleMainLooper();
        pulsar(main, R.id.nextButton);
        assertTrue(pantalla(main) instanceof OptionCitasFragment);
        assertEquals("Citas de ANA", texto(main, R.id.tarjetaText));
    }

    @Test
    public void otraTarjetaSoloSeGuardaSiSeMarcaYUnaIncorrectaAvisa() throws Exception {
        pulsar(main, R.id.citas);
        pulsar(main, R.id.buttonOtraTarjeta);
        assertTrue(pantalla(main) instanceof TarjetaAnonimaFragment);
        escribirXoan(main);
        shadowOf(main).setCurrentFocus(null);
        anadirHasta(OptionCitasFragment.class);
        assertEquals("Citas de XOAN", texto(main, R.id.tarjetaText));
        // Without the save box ticked the one-off card is used for the appointments but not
        // stored.
        assertTrue(guardadas().isEmpty());

        main.getSupportFragmentManager().popBackStackImmediate();
        escribirAna(main, "0099999999");
        ((CheckBox) main.findViewById(R.id.saveCheck)).setChecked(true);
        // Even with the save box ticked, a wrong card warns and stores nothing.
        anadirHastaElAviso("Tarjeta incorrecta");
        assertTrue(guardadas().isEmpty());

        escribir(main, R.id.numeroEditText, "0012345678");
        anadirHasta(OptionCitasFragment.class);
        // With a correct number and the box still ticked, the card is stored on the way to the
        // appointments.
        assertEquals(1, guardadas().size());
    }

    @Test
    public void otroLoginCierraLaSesionAnteriorEnElServidor() throws Exception {
        new TarjetaDAO(main).anadirTarjeta(ana(), main);
        // A copy is taken before the second login, which may replace the cookies Helper holds.
        Map<String, String> anterior = new HashMap<>(Helper.getCookie());
        String ventana = Helper.getWindowQueryP();
        new TarjetaDAO(main).anadirTarjeta(xoan(), main);
        Connection.Response listado = Jsoup.connect("https://cita.sergas.es/citainternet/mobile/citas/gestion/listadoCitasPendientes.jsf" + ventana)
                .cookies(anterior).followRedirects(false).execute();
        // A redirect, not the list page, shows the earlier session no longer gets in once another
        // card has logged in.
        assertEquals(302, listado.statusCode());
    }

    @Test
    public void laCopiaDeSeguridadLlevaElFicheroDeLasTarjetas() throws Exception {
        new TarjetaDAO(main).anadirTarjeta(ana(), main);
        MyBackupAgent agente = new MyBackupAgent();
        // attach gives the agent the application as its context before onCreate registers its
        // helpers.
        agente.attach(main.getApplication());
        agente.onCreate();

        Map<String, BackupHelper> ayudantes = ReflectionHelpers.getField(agente.getDispatcher(), "mHelpers");
        // Takes only the first registered helper and its first file name.
        String[] ficheros = ReflectionHelpers.getField(ayudantes.values().iterator().next(), "mFiles");
        // The helper's name is resolved against the files folder. Canonical paths turn a relative
        // name such as one through ".." into the same form as the database path.
        File copiado = new File(main.getFilesDir(), ficheros[0]).getCanonicalFile();
        assertEquals(main.getDatabasePath(Constantes.DB_NAME).getCanonicalFile(), copiado);
        // A non-empty file shows the card written above is in the database the backup copies.
        assertTrue(copiado.length() > 0);
    }
}
