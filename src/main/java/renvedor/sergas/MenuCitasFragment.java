/*
 * Shows the user's saved cards in a spinner and leads to the next appointment step for the chosen
 * one. Views are looked up in onCreateView, the DAO is built in onAttach, and onActivityCreated
 * loads the cards and wires the listeners, so it depends on both having run first. The spinner
 * listener keeps the chosen card in tSeleccionada. The next button reads it to open
 * OptionCitasFragment with that card as JSON, or shows a red snackbar when none is chosen. The
 * other-card button opens TarjetaAnonimaFragment instead. Both transactions go on the back stack
 * under TAG.
 */
package renvedor.sergas;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.gson.Gson;

import renvedor.sergas.dao.TarjetaDAO;
import renvedor.sergas.model.Tarjeta;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.List;

public class MenuCitasFragment extends Fragment {

    /**
     * Back-stack name used for both transactions this fragment commits.
     */
    public static final String TAG = "MENU_CITAS";
    FragmentActivity myContext;
    View rootView;

    private MaterialSpinner spinnerTarjetas;
    private ArrayAdapter<Tarjeta> dataAdapterTarjetas;
    private TextView emptyText;
    private BootstrapButton otraTarjetaButton;
    private ImageView nextButton;
    /**
     * Card chosen in the spinner, or null while the hint is shown or the list is empty; the next
     * button only moves on when it is set.
     */
    Tarjeta tSeleccionada;
    private Snackbar mSnackBar;
    List<Tarjeta> tarjetas;

    // show case mode
    View[] tutos;
    /**
     * Two string-resource ids each, with titles and descriptions paired by index.
     */
    Integer[] titles = { R.string.tarjeta_nueva_showcase_tile,
            R.string.tarjetas_showcase_title };
    Integer[] descriptions = { R.string.tarjeta_nueva_showcase_desc,
            R.string.tarjetas_showcase_desc };


    /**
     * Created in onAttach, which runs before onActivityCreated reads the card list through it.
     */
    private TarjetaDAO tarjetaDAO;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_menu_cita, container, false);
        spinnerTarjetas = (MaterialSpinner) rootView.findViewById(R.id.spinnerTarjetas);
        // The stored "language" defaults to "es"; any other value picks the _gl string. With no
        // preference saved, the hint becomes selectTarjeta_es.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String idiomaDefecto = sharedPref.getString("language", "es");
        String selectTarjeta = getResources().getString(R.string.selectTarjeta_gl);
        if ("es".equals(idiomaDefecto)) {
            selectTarjeta = getResources().getString(R.string.selectTarjeta_es);
        }
        spinnerTarjetas.setHint(selectTarjeta);

        emptyText = (TextView) rootView.findViewById(R.id.emptytext);
        otraTarjetaButton = (BootstrapButton) rootView.findViewById(R.id.buttonOtraTarjeta);
        String outraTar = getResources().getString(R.string.outraTarx_gl);
        if ("es".equals(idiomaDefecto)) {
            outraTar = getResources().getString(R.string.outraTarx_es);
        }
        otraTarjetaButton.setText(outraTar);
        nextButton = (ImageView) rootView.findViewById(R.id.nextButton);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity is cast to FragmentActivity because the click handlers need its support
        // FragmentManager.
        myContext=(FragmentActivity) activity;
        tarjetaDAO = new TarjetaDAO(myContext);
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null or empty list both take the else branch, which hides the spinner and the next
        // button and shows only the empty text.
        tarjetas = tarjetaDAO.obtenerTodasTarjetas();
        if (tarjetas != null && !tarjetas.isEmpty()) {
            emptyText.setVisibility(TextView.GONE);
            spinnerTarjetas.setVisibility(MaterialSpinner.VISIBLE);
            nextButton.setVisibility(ImageView.VISIBLE);
            // The adapter wraps the same list that onItemSelected indexes, so spinner entries and
            // list positions stay aligned.
            dataAdapterTarjetas = new ArrayAdapter<Tarjeta>(myContext,
                    android.R.layout.simple_spinner_item, tarjetas);

            dataAdapterTarjetas
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerTarjetas.setAdapter(dataAdapterTarjetas);

            spinnerTarjetas
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id) {

                            // position 0 is the spinner's hint
                            if (spinnerTarjetas.getSelectedItemPosition() > 0) {
                                // The hint takes spinner position 0, so the list index is one
                                // less. Choosing position 2 gives tarjetas.get(1), the second
                                // card.
                                tSeleccionada = tarjetas.get(spinnerTarjetas
                                        .getSelectedItemPosition() - 1);
                            } else {
                                tSeleccionada = null;
                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {

                        }
                    });
        } else {
            spinnerTarjetas.setVisibility(MaterialSpinner.GONE);
            nextButton.setVisibility(ImageView.GONE);
            emptyText.setVisibility(TextView.VISIBLE);


        }

        // Works whether or not any cards exist, so a card that was not saved can still be used.
        otraTarjetaButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentManager fm = myContext.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment fragment = new TarjetaAnonimaFragment();
                // Replacing the container and adding to the back stack lets back return to this
                // menu.
                ft.replace(R.id.container, fragment).addToBackStack(TAG);
                ft.commit();
            }
        });


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tSeleccionada != null) {
                    FragmentManager fm = myContext.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment fragment = new OptionCitasFragment();
                    Bundle args = new Bundle();
                    // The card is passed as a Gson JSON string under "tarjeta", since a Bundle
                    // cannot hold the model object directly.
                    args.putString("tarjeta", new Gson().toJson(tSeleccionada));
                    fragment.setArguments(args);
                    ft.replace(R.id.container, fragment).addToBackStack(TAG);
                    ft.commit();
                } else {

                    // The language is read again at click time, with the same "es" default and
                    // fallback rule as in onCreateView.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String idiomaDefecto = sharedPref.getString("language", "es");
                    String noTarjeta = getResources().getString(R.string.tarjetaNoSeleccionada_gl);
                    if ("es".equals(idiomaDefecto)) {
                        noTarjeta = getResources().getString(R.string.tarjetaNoSeleccionada);
                    }
                    mSnackBar = Snackbar.make(rootView,
                            noTarjeta,
                            Snackbar.LENGTH_LONG);
                    mSnackBar.getView().setBackgroundColor(getResources().getColor(R.color.red));
                    // The text view inside the snackbar is found by the design library's id so its
                    // colour can be set to white on the red background.
                    TextView textView = (TextView) mSnackBar.getView().findViewById(android.support.design.R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.white));

                    mSnackBar.show();
                }

            }
        });

    }


}
