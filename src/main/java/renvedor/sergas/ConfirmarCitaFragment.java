package renvedor.sergas;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;

import renvedor.sergas.utils.Constantes;
import renvedor.sergas.utils.Helper;
import renvedor.sergas.utils.MyThread;
import renvedor.sergas.utils.PasoTask;
import renvedor.sergas.utils.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Last step of NewCrearCitaFragment: shows the summary of the chosen time and confirms it on the
 * confirmation page whose ids, render targets and ViewState come in the arguments.
 */
public class ConfirmarCitaFragment extends Fragment {

    FragmentActivity myContext;
    private Bundle datos;
    //ViewState de la última respuesta del servidor
    private String viewState;
    private PasoTask mainTask;

    private ScrollView layout;
    private ImageView loading;
    private CheckBox checkTelefonica;
    private BootstrapButton confirmarButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.fragment_confirmar_cita, container, false);
        datos = getArguments();
        viewState = datos.getString("viewState");
        layout = (ScrollView) vista.findViewById(R.id.todos);
        loading = (ImageView) vista.findViewById(R.id.loading_img);
        checkTelefonica = (CheckBox) vista.findViewById(R.id.checkTelefonica);
        confirmarButton = (BootstrapButton) vista.findViewById(R.id.confirmarButton);

        ((TextView) vista.findViewById(R.id.textoResumen)).setText(datos.getString("resumen"));
        if (StringUtils.isNotBlank(datos.getString("mensajeAlerta"))) {
            TextView textoAlerta = (TextView) vista.findViewById(R.id.textoAlerta);
            textoAlerta.setText(datos.getString("mensajeAlerta"));
            textoAlerta.setVisibility(View.VISIBLE);
        }
        if (datos.getBoolean("alertaMedico")) {
            vista.findViewById(R.id.textoAlertaMedico).setVisibility(View.VISIBLE);
        }
        if (datos.getBoolean("permiteTelefonica")) {
            checkTelefonica.setChecked(datos.getBoolean("checkedCheckBox"));
            checkTelefonica.setEnabled(!datos.getBoolean("disabledCheckBox"));
            checkTelefonica.setVisibility(View.VISIBLE);
        }
        return vista;
    }

    @Override
    public void onAttach(Activity activity) {
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        checkTelefonica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //Como el onchange de la página
                final Map<String, String> mappings = new HashMap<String, String>(1);
                mappings.put("javax.faces.partial.ajax", "true");
                mappings.put("javax.faces.source", datos.getString("idInput"));
                mappings.put("javax.faces.partial.execute", datos.getString("idCheck"));
                mappings.put("javax.faces.partial.render", datos.getString("renderCheck"));
                mainTask = new PasoTask(new MyThread() {
                    @Override
                    public void run() {
                        try {
                            enviar(mappings);
                        } catch (IOException e) {
                            unLoad(new Response(Response.ERROR_DATA_CODE, getResources().getString(R.string.errorConexion)));
                        }
                    }
                });
                mainTask.execute();
            }
        });

        confirmarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLayout();
                final Map<String, String> mappings = new HashMap<String, String>(1);
                mappings.put("javax.faces.partial.ajax", "true");
                mappings.put("javax.faces.source", datos.getString("idButton"));
                mappings.put(datos.getString("idButton"), datos.getString("idButton"));
                mappings.put("javax.faces.partial.execute", "@all");
                mappings.put("javax.faces.partial.render", datos.getString("renderButton"));
                mappings.put(datos.getString("submit"), "1");
                mainTask = new PasoTask(new MyThread() {
                    @Override
                    public void run() {
                        try {
                            Document respuesta = enviar(mappings);
                            // A pnlDialogos update carries the reason the time was not booked.
                            if (!respuesta.select("update[id*=pnlDialogos]").isEmpty()) {
                                Document tmp = Jsoup.parse(StringEscapeUtils.unescapeHtml(respuesta.select("update[id*=pnlDialogos]").html()));
                                String texto = "Error confirmando la cita.";
                                if (!tmp.select("div h4").isEmpty()) {
                                    texto = tmp.select("div h4").first().text();
                                }
                                unLoad(new Response(Response.ERROR_DATA_CODE, texto));
                            } else {
                                volverInicio();
                            }
                        } catch (IOException e) {
                            unLoad(new Response(Response.ERROR_DATA_CODE, getResources().getString(R.string.errorConexion)));
                        }
                    }
                });
                mainTask.execute();
            }
        });
    }

    /**
     * Posts to the confirmation page with the current ViewState and the telephone box, and keeps
     * the ViewState of the answer.
     */
    private Document enviar(Map<String, String> mappings) throws IOException {
        mappings.put("javax.faces.ViewState", viewState);
        if (checkTelefonica.isChecked()) {
            mappings.put(datos.getString("idInput"), "on");
        }
        Connection.Response respuesta = Jsoup.connect(datos.getString("referrer")).timeout(Constantes.timeout)
                .cookies(Helper.getCookie()).data(mappings).header("Faces-Request", "partial/ajax")
                .referrer(datos.getString("referrer")).followRedirects(false).method(Connection.Method.POST)
                .execute();
        Helper.getCookie().putAll(respuesta.cookies());
        Document doc = respuesta.parse();
        if (!doc.select("update[id=javax.faces.ViewState]").isEmpty()) {
            viewState = doc.select("update[id=javax.faces.ViewState]").html();
        }
        return doc;
    }

    private void volverInicio() {
        myContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(myContext, R.string.citaConfirmada, Toast.LENGTH_LONG).show();
                // MainFragment is the only screen not on the back stack.
                myContext.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    public void loadLayout() {
        layout.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.load_anim);
        animation.setRepeatCount(Animation.INFINITE);
        animation.reset();
        loading.startAnimation(animation);
    }

    public void unLoad(final Response response) {
        myContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layout.setVisibility(View.VISIBLE);
                loading.clearAnimation();
                loading.setVisibility(View.GONE);
                Snackbar snackbar = Snackbar.make(layout, response.getMessage(), Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.red));
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.white));
                snackbar.show();
            }
        });
    }
}
