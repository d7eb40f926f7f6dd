/*
 * Shows a menu for one Tarjeta with two buttons: one opens a list of appointments and the other
 * opens appointment creation. The Tarjeta arrives as a Gson JSON string under the key tarjeta. It
 * is decoded in onCreateView and re-encoded into the arguments of whichever fragment a button
 * opens. Views are bound in onCreateView and the host activity is cached in onAttach. The click
 * listeners are attached in onActivityCreated, which runs after both.
 */
package renvedor.sergas;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.gson.Gson;

import renvedor.sergas.model.Tarjeta;

public class OptionCitasFragment extends Fragment {
    public static final String TAG = "OPTION_CITAS";
    /**
     * Decoded Tarjeta; it stays null if neither the saved state nor the arguments carry one.
     */
    Tarjeta tarjeta;
    /**
     * Set in onAttach and used by both click listeners to reach the support fragment manager.
     */
    FragmentActivity myContext;
    @BindView(R.id.consultarCita)BootstrapButton consultar;
    @BindView(R.id.pedirCita)BootstrapButton pedir;
    @BindView(R.id.tarjetaText)TextView tarjetaText;


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_citas_option, container, false);
        ButterKnife.bind(this,view);

        if(savedInstanceState != null)
        {
            String tarGson = savedInstanceState.getString("tarjeta");
            tarjeta = new Gson().fromJson(tarGson, Tarjeta.class);
        }
        // Arguments are read after the saved state, so when both hold a tarjeta string the
        // argument value wins.
        Bundle b = getArguments();
        if(b != null)
        {
            String tarGson = b.getString("tarjeta");
            tarjeta = new Gson().fromJson(tarGson, Tarjeta.class);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String lg = prefs.getString("language","es");

        String galText = getResources().getString(R.string.opciones_usuario_gl);
        // Only the stored value es picks opciones_usuario; any other stored language gets the _gl
        // text.
        String osText = "es".equals(lg) ? getResources().getString(R.string.opciones_usuario) : galText;


        tarjetaText.setText(osText);
        if(tarjeta!= null)
            tarjetaText.setText(tarjetaText.getText().toString() + tarjeta.getNombre());
        return view;

    }

    @Override
    public void onAttach (Activity activity){
        // The cast throws ClassCastException if the host is not a FragmentActivity.
        myContext=(FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        consultar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentTransaction transaction = myContext.getSupportFragmentManager().beginTransaction();
                ListaCitasFragment fragment = new ListaCitasFragment();
                Bundle b = new Bundle();
                b.putString("tarjeta", new Gson().toJson(tarjeta));
                fragment.setArguments(b);

                // Replacing the container and adding the transaction to the back stack under TAG
                // lets the back button return to this menu.
                transaction.replace(R.id.container, fragment).addToBackStack(TAG);
                transaction.commit();
            }
        });
        pedir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = myContext.getSupportFragmentManager().beginTransaction();
                NewCrearCitaFragment fragment = new NewCrearCitaFragment();
                Bundle b = new Bundle();
                b.putString("tarjeta", new Gson().toJson(tarjeta));
                fragment.setArguments(b);
                transaction.replace(R.id.container, fragment).addToBackStack(TAG);
                transaction.commit();
            }
        });
    }
}
