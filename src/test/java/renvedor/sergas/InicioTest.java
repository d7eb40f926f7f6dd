package renvedor.sergas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvedor.sergas.Pasos.pantalla;
import static renvedor.sergas.Pasos.pulsar;
import static renvedor.sergas.Pasos.texto;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Test
    public void elArranquePasaAMainActivityYSusEntradasAbrenCadaPantalla() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        Intent siguiente = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, siguiente).setup().get();
        assertTrue(pantalla(main) instanceof MainFragment);
        pulsar(main, R.id.tarjetas);
        assertTrue(pantalla(main) instanceof ListaTarjetasFragment);
        main.getSupportFragmentManager().popBackStackImmediate();
        pulsar(main, R.id.citas);
        assertTrue(pantalla(main) instanceof MenuCitasFragment);
    }

    @Test
    public void salirDelArranqueYVolverAntesDeTiempoAbreLaApp() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        splash.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unaPistaQueSeQuedoSinCerrarVuelveAMostrarseAlArrancar() {
        // As a run that ended while the first hint was on show leaves it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("IS_SHOWING", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup contenido = (ViewGroup) main.findViewById(android.R.id.content);
        boolean pista = false;
        for (int i = 0; i < contenido.getChildCount(); i++) {
            pista |= contenido.getChildAt(i) instanceof ShowcaseView;
        }
        assertTrue(pista);
    }

    @Test
    public void losAjustesCambianElIdiomaYAbrenLaInformacionDelDesarrollador() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Mis tarjetas", texto(controller.get(), R.id.txtTarjetas));

        QuickPrefsActivity ajustes = elegirIdioma(controller, 1);
        assertEquals("As miñas tarxetas", texto(controller.get(), R.id.txtTarjetas));
        elegirIdioma(controller, 0);
        assertEquals("Mis tarjetas", texto(controller.get(), R.id.txtTarjetas));

        ajustes.getListView().performItemClick(null, 2, 0);
        Intent info = shadowOf(ajustes).getNextStartedActivity();
        assertEquals(DeveloperInfoActivity.class.getName(), info.getComponent().getClassName());
        DeveloperInfoActivity desarrollador = Robolectric.buildActivity(DeveloperInfoActivity.class, info).setup().get();
        assertEquals(desarrollador.getString(R.string.desarrollador_info),
                ((android.widget.TextView) desarrollador.findViewById(R.id.developerText)).getText().toString());
    }

    /** Opens the settings from the menu, picks a language in its list and comes back. */
    private QuickPrefsActivity elegirIdioma(ActivityController<MainActivity> controller, int posicion) {
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        QuickPrefsActivity ajustes = Robolectric.buildActivity(QuickPrefsActivity.class, intent).setup().get();
        ajustes.getListView().performItemClick(null, 1, 0);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogo.getListView().performItemClick(null, posicion, 0);
        // The preference closes its dialog from a task posted to the dialog's window.
        dialogo.dismiss();
        ajustes.finish();
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        return ajustes;
    }
}
