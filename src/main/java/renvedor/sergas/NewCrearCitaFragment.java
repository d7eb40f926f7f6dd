/*
 * Books an appointment for one patient card by driving the appointment site's mobile JSF pages
 * with Jsoup, scraping each page and replaying its partial-ajax requests. The integer etapa marks
 * the step (1 category, 2 service, 3 centre, 4 date, 5 hour, 6 confirmation). The next button runs
 * a step's requests on a PasoTask worker, which sets etapa and calls avanzar; avanzar then shows
 * the matching spinner on the UI thread or opens ConfirmarCitaFragment. retroceder fetches an
 * earlier page again and steps etapa back. Requests share the cookie map from Helper.getCookie(),
 * and actualPage holds the last page, whose hidden fields feed the next POST, so steps must run in
 * order.
 */
package renvedor.sergas;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import renvedor.sergas.model.Tarjeta;
import renvedor.sergas.utils.Constantes;
import renvedor.sergas.utils.Helper;
import renvedor.sergas.utils.MyException;
import renvedor.sergas.utils.MyThread;
import renvedor.sergas.utils.PasoTask;
import renvedor.sergas.utils.Response;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The host activity must be a FragmentActivity, because onAttach casts to it. Worker threads write
 * etapa, actualPage and the lists, and the UI thread reads them, with no locking; only one step's
 * task is meant to run at a time.
 */
public class NewCrearCitaFragment extends Fragment {

    //Url para registro de paciente
    public static final String REGISTRA_PACIENTE = "https://cita.sergas.es/citainternet/mobile/configuracion/pacientes/registroPaciente.jsf";
    //Url de la página de selección de los tipos de cita
    public static final String SEARCH_CATEGORIA = "https://cita.sergas.es//citainternet/mobile/citas/solicitud/seleccionCategoriaProfesional.jsf";
    //Url de la página de selección de los tipos de consulta
    public static final String SEARCH_PRESTACION = "https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionPrestacion.jsf";
    boolean citaNoDisponbleInternet;
    /**
     * Set in onAttach and used by worker threads to reach the UI thread and the support
     * FragmentManager when the flow has to leave this screen.
     */
    FragmentActivity myContext;
    /**
     * Built with Gson in onCreateView from the JSON string in the "tarjeta" argument. It supplies
     * the name shown in the header and the credentials passed to Helper.login.
     */
    Tarjeta tarjeta;
    //Idioma seleccionado en las preferencias
    String idioma;
    //Valor del fragment por el que vamos
    Integer etapa;
    //Página actual y su url
    private Document actualPage;
    /**
     * Set only when the category page loads, and used as the referrer of the POST that opens the
     * service list.
     */
    private String actualUrl;
    //Array para los valores del spinner de los tipos de cita
    private List<String> listTipoCita;
    //Array para los valores del spinner de los tipos de consulta
    private List<String> listTipoConsulta;
    //Array para los valores del spinner de los centros donde hay huecos
    private List<String> listCentro;
    //Array para los valores del spinner de las fechas donde hay huecos para un centro
    private List<String> listFecha;
    //Array para los valores del spinner de horas disponibles en un día concreto
    private List<String> listHoraAjustada;
    //Adaptadores para los spinner
    private ArrayAdapter<String> dataAdapterTipoConsulta;
    /**
     * Each adapter wraps the list object created in the same inicializar call. Loaders clear and
     * refill that list in place rather than replacing it, so the adapter shows the new rows once
     * avanzar attaches it to its spinner.
     */
    private ArrayAdapter<String> dataAdapterTipoCita;
    private ArrayAdapter<String> dataAdapterCentro;
    private ArrayAdapter<String> dataAdapterFecha;
    private ArrayAdapter<String> dataAdapterHoraAjustada;
    //Árbol de datos
    Document response;
    //Lista de todas las fechas disponibles solicitadas
    List<Date> fechas;
    //Enlaces a los diferentes tipos de cita
    private Elements enlacesTipoCita;
    //template de las fechas
    private Elements fechasElem;
    /**
     * Slot links on the hour page. seleccionarHueco reads them by spinner position minus one, so
     * their order must match listHoraAjustada.
     */
    private Elements horasElem;
    //Enlaces a los centros
    private Elements centrosElem;

    //Elementos con los valores que se van cargando
    private Elements datosConsulta;
    private Elements horasPaso8;
    /**
     * Cleared by inicializar and by each service load. retroceder only restarts the flow from step
     * 2 while it is false.
     */
    boolean centro;
    private String horaIdonea1;
    private String horaIdonea2;
    private String horaDeseada;
    private String minutoDeseado;
    //Valor seleccionado en un spinner concreto
    private int indiceSpinner;
    //Valor de la alerta Covid19
    @BindView(R.id.textoAlerta)
    TextView textoAlerta;
    private String enlacesTipoConsulta;
    //UI
    @BindView(R.id.textoDescriptivo)
    TextView textoDescriptivo;

    Document paginaFechas;
    Document responseCentro;

    //Boton de retroceso
    @BindView(R.id.backButton)
    ImageView backButton;
    //Botón de avance
    @BindView(R.id.nextButton)
    ImageView nextButton;

    /**
     * Holds the whole form. loadLayout hides it behind the loading image, and unLoad shows it
     * again.
     */
    @BindView(R.id.todos)
    ScrollView layout;
    //imagen de carga
    @BindView(R.id.loading_img)
    ImageView loading;
    //Spinner de centros, tipos de cita, de consulta y de fecha
    @BindView(R.id.spinnerCentro)
    MaterialSpinner spinnerCentro;
    @BindView(R.id.spinnerTipoCita)
    MaterialSpinner spinnerTipoCita;
    @BindView(R.id.spinnerTipoConsulta)
    MaterialSpinner spinnerTipoConsulta;
    @BindView(R.id.spinnerFecha)
    MaterialSpinner spinnerFecha;
    @BindView(R.id.spinnerHoraAjustada)
    MaterialSpinner spinnerHoraAjustada;

    //Estado de los errores
    boolean errorTarjeta;
    boolean errorSeleccionFecha;
    boolean errorFecha;
    /**
     * Set when no request link to the category page was found after login. avanzar then reports a
     * card data error and leaves the screen.
     */
    boolean errorLogado = false;

    //Código seleccionado en cada spinner
    List<String> fechasValue = new ArrayList<>();
    /**
     * The value attribute of each centre link, appended in the same order as the labels in
     * listCentro.
     */
    List<String> centrosValue = new ArrayList<>();
    private String nameCheckForm;
    private String nameTxtTelForm;
    boolean telefonica = false;

    /**
     * Set by worker code when a request fails. avanzar reads it to show the connection error and
     * leave, and every unLoad run resets it to false.
     */
    boolean excepcion = false;

    /**
     * The task for the step in progress. The back button and BACK key cancel it while it runs, and
     * inicializar's error handling checks whether it was cancelled.
     */
    PasoTask mainTask;


    public NewCrearCitaFragment() {
        // Required empty public constructor
    }


    /**
     * Inflates the form, reads the card argument, binds the views, and picks Spanish or Galician
     * labels for the date and hour spinners from the "language" preference. It also installs a
     * BACK key handler that cancels any running step and moves one step back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vista = inflater.inflate(R.layout.fragment_crear_cita, container, false);
        //Recuperar la tarjeta seleccionada por todo el proceso
        Bundle bundle = getArguments();
        if (bundle != null) {
            String jsonCliente = bundle.getString("tarjeta");
            Gson gson = new Gson();
            tarjeta = gson.fromJson(jsonCliente, Tarjeta.class);
        }
        //Vinculamos las vistas con los objetos Java gracias a Butterknife
        ButterKnife.bind(this, vista);
        //Estado
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Missing preference means "es". Any other value selects the _gl string resources here.
        // parseDateToString maps "ga" to the "gl" locale for weekday names.
        idioma = shared.getString("language", "es");
        //Traducción
        String floatingLabel = getResources().getString(R.string.seleccionFechaFloating_gl);
        // Galician is the default, and only an exact "es" switches to the Spanish resource. The
        // same rule is used for the hint texts below.
        if ("es".equals(idioma)) {
            floatingLabel = getResources().getString(R.string.seleccionFechaFloating_es);
        }
        spinnerFecha.setFloatingLabelText(floatingLabel);
        //Traducción
        String hint = getResources().getString(R.string.seleccionFechaHint_gl);
        if ("es".equals(idioma)) {
            hint = getResources().getString(R.string.seleccionFechaHint_es);
        }
        spinnerFecha.setHint(hint);
        //Traducción
        String hintHora = getResources().getString(R.string.seleccionHoraHint_gl);
        if ("es".equals(idioma)) {
            hintHora = getResources().getString(R.string.seleccionHoraHint_es);
        }
        spinnerHoraAjustada.setHint(hintHora);
        //Listener de la BACK key
        vista.setFocusableInTouchMode(true);
        vista.requestFocus();
        vista.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    // Debounce: the first BACK sets the double-back flag and a handler clears it
                    // 500 ms later. Any BACK within that window is swallowed without stepping back
                    // again.
                    if(!Helper.isDoubleBack()) {
                        Helper.doubleBack(true);
                        //Para el thread
                        if (mainTask != null && mainTask.isRunning()) {
                            mainTask.cancel(true);
                            unLoad(new Response(Response.OK_CODE, ""));
                        }
                        retroceder();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Helper.doubleBack(false);
                            }
                        }, 500);
                    }
                    // Every BACK press is consumed, so the activity never handles it. Leaving the
                    // screen is decided by retroceder, which pops the back stack only from the
                    // first step.
                    return true;
                }

                return false;
            }
        });
        return vista;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host is not a FragmentActivity. The stored
        // reference is used later from worker threads.
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run after onCreateView has set tarjeta and bound the views. inicializar starts the
        // first network step, and onClicks wires the buttons.
        textoDescriptivo.setText("Solicitando cita para: " + tarjeta.getNombre());
        inicializar();
        onClicks();
    }


    /**
     * Logs in with the card, opens the start page without following redirects, finds the
     * request-appointment link, loads the category page, and fills listTipoCita. It always ends by
     * calling avanzar, which decides from excepcion, errorLogado and etapa what to show. An
     * unauthenticated redirect raises MyException before any of that.
     */
    private void obtenerTiposCita() throws IOException, MyException {
        Helper.login(tarjeta, myContext);
        //Preparamos invocacion
        String urlCitas = "https://cita.sergas.es" + "/citainternet/mobile/inicio.jsf";
        String referrer = urlCitas;
        Connection connection = Jsoup.connect(urlCitas).timeout(Constantes.timeout).cookies(Helper.getCookie()).followRedirects(false).method(Connection.Method.GET);
        //Avanzamos a realizar la cita
        try {
            Connection.Response res = connection.execute();
            //si no se ha logado correctamente , nos llevamos un error
            if (res.header("location").contains("/citainternet/mobile/index.jsp")) {
                throw new MyException("No está autenticado");
            } else if (res.header("location").contains("/citainternet/mobile/inicio.jsf")) {
                Helper.getCookie().putAll(res.cookies());
                connection = Jsoup.connect(res.header("location")).timeout(Constantes.timeout).cookies(Helper.getCookie()).referrer(referrer).followRedirects(false)
                        .method(Connection.Method.GET);
                referrer = res.header("location");

                res = connection.execute();
                if (HttpURLConnection.HTTP_OK == res.statusCode()) {
                    Document doc = res.parse();
                    buscarAlerta(doc);
                    // The href of the request-appointment link is relative, so the host is
                    // prefixed. If the page lacks that link, first() yields null and the call
                    // fails.
                    urlCitas = "https://cita.sergas.es" + doc.select("a.ui-icon-solicitud-cita").first().attr("href");
                    Helper.getCookie().putAll(res.cookies());
                }
            }
        } catch (IOException ioe) {
            throw new MyException("Error llamada web", ioe);
        }
        // Only a link that points to the category selection page continues the flow. Any other
        // outcome is treated as wrong card data.
        if (Helper.getCookie() != null && urlCitas.contains("/citainternet/mobile/citas/solicitud/seleccionCategoriaProfesional.jsf")) {
            try {
                Connection.Response resp = Jsoup.connect(urlCitas).timeout(Constantes.timeout).cookies(Helper.getCookie())
                        .referrer(referrer).followRedirects(true).method(Connection.Method.GET)
                        .execute();
                actualPage = resp.parse();
                actualUrl = urlCitas;
                // Category anchors are kept in enlacesTipoCita so obtenerTiposConsulta can click
                // the one matching the spinner position. Their visible text becomes the spinner
                // rows.
                if (!actualPage.select("div.lista-categorias a").isEmpty()) {
                    enlacesTipoCita = actualPage.select("div.lista-categorias a");
                    Helper.getCookie().putAll(resp.cookies());

                    if (!enlacesTipoCita.isEmpty()) {
                        listTipoCita.clear();
                        for (Element elemento : enlacesTipoCita) {
                            listTipoCita.add(elemento.text());
                        }
                        // Only the drop-down layout is set here, off the UI thread. avanzar
                        // attaches the adapter to the spinner in step 1.
                        this.dataAdapterTipoCita.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // Step 1 is reached only when at least one category link exists. With
                        // none, etapa stays 0 and avanzar shows no spinner.
                        etapa = 1;
                    }
                }
                // Only when the categories loaded: unLoad clears excepcion, which avanzar reads.
                unLoad(new Response(Response.OK_CODE, null));
            } catch (Exception e) {
                // Any failure while loading categories, including parsing, goes through excepcion,
                // so avanzar shows the connection error and leaves the screen.
                excepcion = true;
            }
        } else {
            // Reached when the cookie map is null or the found link is not the category page.
            errorLogado = true;
        }
        // avanzar is called on every path, after success or error, so the UI always leaves the
        // loading state or navigates away.
        avanzar();
    }

    /**
     * Called from the worker thread, so the view update is posted to the UI thread. The alert is
     * only ever shown here; inicializar is what hides it.
     */
    private void buscarAlerta(final Document doc) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String texto = getAlerta(doc);
                if (StringUtils.isNotBlank(texto)) {
                    textoAlerta.setText(texto);
                    textoAlerta.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Returns null when the page has no element with id texto-covid19. Otherwise it returns that
     * element's text, or a localized resource string when the text contains COVID in any letter
     * case.
     */
    private String getAlerta(Document doc) {
        String texto = null;
        if (doc.select("[id=texto-covid19]").size() > 0) {
            texto = doc.select("[id=texto-covid19]").get(0).text();
            // Upper-casing the text makes the match case-insensitive, for example "Covid" matches
            // as well as "COVID".
            if (texto.toUpperCase().contains("COVID")) {
                texto = "es".equals(idioma) ? getResources().getString(R.string.alerta_covid) : getResources().getString(R.string.alerta_covid_gl);
            }

        }
        return texto;
    }


    /**
     * Replays a click on the chosen category as a JSF partial-ajax POST, then GETs the service
     * page and fills listTipoConsulta. The spinner's position 0 is treated as the hint row:
     * callers require indiceSpinner > 0, and the link index is the position minus one, so position
     * 3 picks enlacesTipoCita.get(2).
     */
    private void obtenerTiposConsulta() throws IOException {
        Map<String, String> mappings = new HashMap<String, String>(1);
        //Obtenemos el elemento que ha provocado el cambio
        Element elemento = enlacesTipoCita.get(indiceSpinner - 1);
        mappings.clear();
        // JSF partial request: the clicked link is both the source and the executed component, and
        // a parameter named after its id marks it as the button that fired.
        mappings.put("javax.faces.partial.ajax", "true");
        mappings.put("javax.faces.source", elemento.id());
        mappings.put("javax.faces.partial.execute", elemento.id());
        mappings.put(elemento.id(), elemento.id());
        //Extraemos el onClick
        String jsonOnclick = Helper.extractJsonOnclick(elemento.attr("onclick"));
        //Extraemos el render
        String[] cadena = jsonOnclick.split(",", -1);
        // The onclick JSON is split on commas, and the first token containing "u:" gives the
        // render target. substring(3, length - 1) drops the first three characters and the last
        // one, so a token u:"frm:pnl" becomes frm:pnl.
        String render = null;
        for (int i = 0; i < cadena.length && render == null; i++) {
            String valor = cadena[i];
            if (valor.contains("u:")) {
                render = valor.substring(3, valor.length() - 1);
            }
        }
        mappings.put("javax.faces.partial.render", render);
        //Extraemos los elementos hidden
        Elements hidden = actualPage.select("input[type=hidden][name=javax.faces.ViewState]");
        // Only the javax.faces.ViewState input is sent at this step. Later steps copy every hidden
        // input of the page.
        if (!hidden.isEmpty()) {
            Iterator<Element> iterator = hidden.iterator();
            while (iterator.hasNext()) {
                Element ele = iterator.next();
                mappings.put(ele.attr("name"), ele.attr("value"));
            }
        }
        //Obtenemos con POST
        Connection connection = Jsoup.connect("https://cita.sergas.es" + actualPage.select("form").attr("action"))
                .timeout(Constantes.timeout).cookies(Helper.getCookie()).data(mappings)
                .referrer(actualUrl).followRedirects(false).method(Connection.Method.POST);
        // The POST's body is not read. Only a 200 status lets the flow go on to the service page,
        // with redirects not followed.
        Connection.Response responseHuecos = connection.execute();
        Helper.getCookie().putAll(responseHuecos.cookies());
        //Cargamos el array
        if (HttpURLConnection.HTTP_OK == responseHuecos.statusCode()) {
            // Shown via the window query from Helper.getWindowQueryP, so the service page belongs
            // to the same JSF window as the earlier requests.
            centro = false;
            Connection.Response resconsulta = Jsoup.connect(SEARCH_PRESTACION + Helper.getWindowQueryP()).timeout(Constantes.timeout).cookies(Helper.getCookie())
                    .referrer(SEARCH_CATEGORIA + Helper.getWindowQueryP()).followRedirects(false).method(Connection.Method.GET)
                    .execute();
            actualPage = resconsulta.parse();
            Helper.getCookie().putAll(resconsulta.cookies());
            // Each service anchor is labelled by the text of its first h2. datosConsulta keeps the
            // anchors so obtenerCentro can click the chosen one by index.
            if (!actualPage.select("div.lista-prestaciones a").isEmpty()) {
                datosConsulta = actualPage.select("div.lista-prestaciones a");
                listTipoConsulta.clear();
                for (int i = 0; i < datosConsulta.size(); i++) {
                    listTipoConsulta.add(datosConsulta.get(i).select("h2").get(0).text());
                }
                this.dataAdapterTipoConsulta.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            }
        }
    }

    /**
     * Replays a click on the chosen centre, GETs the date page, reads the dates with free slots
     * from an inline script, and asks the hours for each date. It then sets step 4 and calls
     * avanzar itself. An empty date list or no day with hours raises MyException.
     */
    private void cargarFechas(Element elemento) throws IOException, MyException {
        Map<String, String> mappings = new HashMap<String, String>(1);
        mappings.clear();
        mappings.put("javax.faces.partial.ajax", "true");
        mappings.put("javax.faces.partial.execute", "@all");
        //Extraemos el onClick
        String jsonOnclick = Helper.extractJsonOnclick(elemento.attr("onclick"));
        //Extraemos el render y el execute
        String[] cadena = jsonOnclick.split(",", -1);
        String render = null;
        String execute = null;
        // The loop stops once both a render ("u:") token and an execute ("s:") token are found.
        // The request itself executes "@all".
        for (int i = 0; i < cadena.length && (render == null || execute == null); i++) {
            String valor = cadena[i];
            if (valor.contains("u:")) {
                render = valor.substring(3, valor.length() - 1);
            } else if (valor.contains("s:")) {
                execute = valor.substring(3, valor.length() - 1);
            }
        }
        mappings.put("javax.faces.source", elemento.id());
        mappings.put(elemento.id(), elemento.id());
        mappings.put("javax.faces.partial.render", render);
        //Extraemos los elementos hidden
        Elements hidden = actualPage.select("input[type=hidden]");
        // Every hidden input of the current page is copied. Inputs sharing a name overwrite
        // earlier ones in the map, so the last one on the page wins.
        if (!hidden.isEmpty()) {
            Iterator<Element> iterator = hidden.iterator();
            while (iterator.hasNext()) {
                Element ele = iterator.next();
                mappings.put(ele.attr("name"), ele.attr("value"));
            }
        }
        // The Faces-Request header marks the POST as a JSF partial-ajax request. The target and
        // referrer carry the same window query as the other requests.
        Connection connection = Jsoup.connect("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionCentro.jsf" + Helper.getWindowQueryP()).timeout(Constantes.timeout).cookies(Helper.getCookie())
                .data(mappings).referrer("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionCentro.jsf" + Helper.getWindowQueryP()).followRedirects(false).header("Faces-Request", "partial/ajax").method(Connection.Method.POST);
        Connection.Response responseHuecos = connection.execute();
        Helper.getCookie().putAll(responseHuecos.cookies());
        if (HttpURLConnection.HTTP_OK == responseHuecos.statusCode()) {
            Connection.Response resconsulta = Jsoup.connect("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionFecha.jsf" + Helper.getWindowQueryP()).timeout(Constantes.timeout).cookies(Helper.getCookie())
                    .referrer("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionCentro.jsf" + Helper.getWindowQueryP()).followRedirects(true).method(Connection.Method.GET)
                    .execute();
            Helper.getCookie().putAll(resconsulta.cookies());
            actualPage = resconsulta.parse();
            Elements scripts = actualPage.select("script");
            // Cleared first so a date page without the fechasConHuecosLibres script leaves it
            // null. The check below then turns that into a MyException.
            fechas = null;
            for (Element script : scripts) {
                if (script.html().contains("fechasConHuecosLibres")) {
                    fechas = findFechas(script.html());
                    break;
                }
            }
            // Both a missing script and an empty array end here. The caller shows the message in a
            // snackbar.
            if (fechas == null || fechas.isEmpty()) {
                throw new MyException("Error al recuperar fechas, no hay huecos");
            }
            // One POST is sent per date, in list order. Each POST updates the ViewState in
            // actualPage, so the next POST depends on the previous reply.
            recuperarHorasYCargarArray();
            dataAdapterFecha.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            etapa = 4;
            avanzar();
        }
    }

    /**
     * indice is already zero-based, because the caller passes indiceSpinner - 1. Replays a click
     * on the chosen service. If the reply holds a dialog it throws that text; otherwise it loads
     * the centre page and fills listCentro and centrosValue.
     */
    private void obtenerCentro(int indice) throws IOException, MyException {
        Element elemento = datosConsulta.get(indice);

        Map<String, String> mappings = new HashMap<String, String>(1);
        mappings.clear();
        mappings.put("javax.faces.partial.ajax", "true");
        mappings.put("javax.faces.source", elemento.id());
        mappings.put("javax.faces.partial.execute", "@all");
        mappings.put(elemento.id(), elemento.id());
        //Extraemos el onClick
        String jsonOnclick = Helper.extractJsonOnclick(elemento.attr("onclick"));
        //Extraemos el render
        String[] cadena = jsonOnclick.split(",", -1);
        String render = null;
        for (int i = 0; i < cadena.length && render == null; i++) {
            String valor = cadena[i];
            if (valor.contains("u:")) {
                render = valor.substring(3, valor.length() - 1);
            }
        }
        mappings.put("javax.faces.partial.render", render);
        //Extraemos los elementos hidden
        Elements hidden = actualPage.select("input[type=hidden]");
        // All hidden inputs of the service page go with the click, including the ViewState that
        // ties it to the page the user saw.
        if (!hidden.isEmpty()) {
            Iterator<Element> iterator = hidden.iterator();
            while (iterator.hasNext()) {
                Element ele = iterator.next();
                mappings.put(ele.attr("name"), ele.attr("value"));
            }
        }
        // Posted as partial ajax to the service page itself. The centre list is fetched with a
        // separate GET afterwards.
        Connection connection = Jsoup.connect(SEARCH_PRESTACION + Helper.getWindowQueryP()).timeout(Constantes.timeout)
                .cookies(Helper.getCookie()).data(mappings).header("Faces-Request", "partial/ajax")
                .referrer(SEARCH_PRESTACION + Helper.getWindowQueryP()).followRedirects(false)
                .method(Connection.Method.POST);
        Connection.Response response = connection.execute();
        Helper.getCookie().putAll(response.cookies());
        if (HttpURLConnection.HTTP_OK == response.statusCode()) {
            Document tmp = response.parse();
            // An update element whose id contains pnlDialogos means the server answered with a
            // dialog instead of moving on. Its escaped markup is decoded and the first h4 text
            // becomes the error, or a generic message when there is no h4.
            if (!tmp.select("update[id*=pnlDialogos]").isEmpty()) {
                // Partial responses carry the markup as escaped text inside the update element, so
                // it must be unescaped before Jsoup can parse it as HTML.
                tmp = Jsoup.parse(StringEscapeUtils.unescapeHtml(tmp.select("update[id*=pnlDialogos]").html()));
                String texto = "Error recuperando información para la cita.";
                if (!tmp.select("div h4").isEmpty()) {
                    texto = tmp.select("div h4").first().text();
                }
                throw new MyException(texto);
            }

            Connection.Response resconsulta = Jsoup.connect("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionCentro.jsf" + Helper.getWindowQueryP()).timeout(Constantes.timeout).cookies(Helper.getCookie())
                    .referrer(SEARCH_PRESTACION + Helper.getWindowQueryP()).followRedirects(false).method(Connection.Method.GET)
                    .execute();
            Helper.getCookie().putAll(resconsulta.cookies());
            actualPage = resconsulta.parse();
            // When the centre page lists no links, listCentro keeps its previous rows and
            // centrosElem its previous links.
            if (!actualPage.select("div.lista-centros a").isEmpty()) {
                centrosElem = actualPage.select("div.lista-centros a");
                listCentro.clear();
                for (int i = 0; i < (centrosElem.size()); i++) {
                    // The label joins the text of all h2 elements inside the anchor, and is empty
                    // when it has none.
                    listCentro.add(centrosElem.get(i).select("h2").text());
                    centrosValue.add(centrosElem.get(i).attr("value"));
                }
                this.dataAdapterCentro.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            }
            Helper.getCookie().putAll(resconsulta.cookies());
        }
    }


    /**
     * Rebuilds listFecha and fechasValue from fechas, keeping only dates whose hours text is not
     * blank. Both lists get one entry per kept date at the same index, which
     * cargarHorasDisponibles relies on. No kept date raises MyException.
     */
    private void recuperarHorasYCargarArray() throws IOException, MyException {
        listFecha.clear();
        fechasValue.clear();
        String horas;
        // The dates are queried one after another on the worker thread, because each reply
        // refreshes the ViewState used by the next request.
        for (Date fecha : fechas) {
            horas = recuperarHoras(buildParams(fecha));
            if (StringUtils.isNotBlank(horas)) {
                // The label is the upper-case weekday in the chosen language, then the date as
                // dd/MM/yy, then the hours text. The value kept beside it uses ddMMyyyy, the form
                // the date picker input expects.
                listFecha.add(parseDateToString(fecha, "dd/MM/yy", true) + " " + horas);
                fechasValue.add(parseDateToString(fecha, "ddMMyyyy"));
            }
        }
        if (listFecha.isEmpty()) {
            throw new MyException("Error recuperando horas, no hay huecos ningún día");
        }
    }

    /**
     * Builds the partial-ajax parameters for a dateSelect event on the date picker of actualPage,
     * with the date written as ddMMyyyy into the picker's input. It assumes the picker div, its
     * input, the ViewState input and the picker script are present, since first() is read without
     * checks.
     */
    private Map<String, String> buildParams(Date fecha) {
        Map<String, String> mappings = new HashMap<String, String>(1);
        mappings.put("javax.faces.partial.ajax", "true");
        //Extraemos los valores necesarios
        Elements fechasElementos = actualPage.select("div[id*=dtpFecha]");
        // Matches by name fragment, so the first input whose name contains dtpFecha_input receives
        // the date.
        Elements fechasElementosHidden = actualPage.select("[name*=dtpFecha_input]");
        Elements varios = actualPage.select("input[type=hidden][id*=javax.faces.ViewState]");
        Elements scripts = actualPage.select("script[id*=dtpFecha_s]");
        //Preparamos el array
        mappings.put("javax.faces.source", fechasElementos.first().id());
        // The behavior event and partial event both name dateSelect, so the server reacts as if
        // that day were tapped in the calendar.
        mappings.put("javax.faces.behavior.event", "dateSelect");
        mappings.put("javax.faces.partial.event", "dateSelect");
        mappings.put("javax.faces.partial.execute", fechasElementos.first().id());
        mappings.put(fechasElementosHidden.first().attr("name"), parseDateToString(fecha, "ddMMyyyy"));

        // The ViewState is sent under the input's id, not its name.
        mappings.put(varios.first().id(), varios.first().val());
        //Extraemos el onClick
        String jsonOnclick = Helper.extractJsonOnclick(scripts.html());
        //Extraemos el render
        String[] cadena = jsonOnclick.split(",", -1);
        // The render target comes from the picker's script, not from an onclick attribute, using
        // the same "u:" token rule as the other requests.
        String render = null;
        for (int i = 0; i < cadena.length && render == null; i++) {
            String valor = cadena[i];
            if (valor.contains("u:")) {
                render = valor.substring(3, valor.length() - 1);
            }
        }
        mappings.put("javax.faces.partial.render", render);
        return mappings;
    }

    /**
     * Posts a dateSelect and returns that day's hours text, or "" when the reply has no
     * pnlDetalleFecha update. It always copies the new ViewState from the reply into actualPage,
     * so later requests send the current state.
     */
    private String recuperarHoras(Map<String, String> mappings) throws IOException, MyException {
        String horas = "";
        Connection connection = Jsoup.connect("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionFecha.jsf" + Helper.getWindowQueryP()).timeout(Constantes.timeout).cookies(Helper.getCookie())
                .data(mappings).referrer("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionFecha.jsf" + Helper.getWindowQueryP()).followRedirects(false)
                .method(Connection.Method.POST);
        Connection.Response responseHuecos = connection.execute();
        Helper.getCookie().putAll(responseHuecos.cookies());
        if (HttpURLConnection.HTTP_OK == responseHuecos.statusCode()) {
            Document tmp = responseHuecos.parse();
            // The detail panel arrives escaped inside the update element. It is decoded, and its
            // bold texts inside div p are read.
            if (!tmp.select("update[id*=pnlDetalleFecha]").isEmpty()) {
                Elements listaHoras = Jsoup.parse(StringEscapeUtils.unescapeHtml(tmp.select("update[id*=pnlDetalleFecha]").html()))
                        .select("div p b");
                // At least three bold values are required. The first is ignored, and the second
                // and third are the start and end of the day's hours.
                if (listaHoras.size() < 3) {
                    throw new MyException("Error al recuperar horario");
                }
                // For bold values "X", "08:00" and "14:00" this yields "08:00-14:00". Inner HTML
                // is used, so markup inside the tags is kept.
                horas = listaHoras.get(1).html() + "-" + listaHoras.get(2).html();
            }
            // The ViewState of the later requests comes from here. Skipping this line would make
            // them send the state of an older page.
            actualPage.select("input[type=hidden][id=javax.faces.ViewState]").val(tmp.select("update[id=javax.faces.ViewState]").html());
        }
        return horas;
    }

    /**
     * Formats the date with the given pattern. When diaSemana is true, it puts the long weekday
     * name, upper-cased, in front. The locale is the idioma code with "ga" turned into "gl", and
     * country ES, so "es" gives Spanish weekday names.
     */
    private String parseDateToString(Date date, String pattern, boolean diaSemana) {
        String str = new SimpleDateFormat(pattern).format(date);
        if (diaSemana) {
            String dia;
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // The weekday comes from a Calendar set to the date in the default time zone, and the
            // pattern text uses SimpleDateFormat's default locale.
            dia = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, new Locale(idioma.equalsIgnoreCase("ga") ? "gl" : idioma, "ES"));
            str = dia.toUpperCase() + " " + str;
        }
        return str;
    }

    /**
     * Plain formatting without the weekday, used for the ddMMyyyy values sent to the server.
     */
    private String parseDateToString(Date date, String pattern) {
        return parseDateToString(date, pattern, false);
    }

    /**
     * Expects a pipe-separated string with day, month and year in fields 1 to 3 and start and end
     * hours in fields 5 and 6. It returns a label such as weekday, d/m/y and the hour range, or
     * null when the date is 20 or more days from now in either direction.
     */
    private String getFechaLabel(String cita) {
        String[] aux = cita.split("\\|");
        Date fechaActual = new Date();
        String day = aux[1];
        String month = aux[2];
        String year = aux[3];
        String horaInicio = aux[5];
        String horaFin = aux[6];
        // Starts from the current moment, so the built date keeps today's time of day and only
        // day, month and year change.
        Calendar car = Calendar.getInstance();
        car.set(Calendar.MONTH, Integer.valueOf(month) - 1);
        car.set(Calendar.DAY_OF_MONTH, Integer.valueOf(day));
        car.set(Calendar.YEAR, Integer.valueOf(year));
        long milis1 = car.getTimeInMillis();
        long milis2 = fechaActual.getTime();
        long diff = milis1 - milis2;
        // Integer division truncates toward zero: 47 hours ahead gives 1, and 47 hours behind
        // gives -1.
        long diffDays = diff / (24 * 60 * 60 * 1000);

        // Both bounds are exclusive: 19 days away gives a label, while 20 days away gives null.
        if (diffDays < 20 && diffDays > -20) {
            SimpleDateFormat formatDay = new SimpleDateFormat("EEEE");
            return formatDay.format(car.getTime()) + " " + day + "/" + month + "/" + year + ", " + horaInicio + " - " + horaFin;
        }

        return null;
    }

    /**
     * indice is zero-based into fechasValue. The chosen day is first re-selected with a dateSelect
     * POST, then the page's submit button is replayed, and the hour page is loaded into horasElem
     * and listHoraAjustada.
     */
    private void cargarHorasDisponibles(int indice) throws IOException, MyException {
        String fecha = fechasValue.get(indice);
        // The stored ddMMyyyy value is parsed back into a Date. parseStringToDate reaches its last
        // pattern for this form.
        Map<String, String> mappings = buildParams(parseStringToDate(fecha));
        // Re-selecting the day makes the server state and the ViewState in actualPage match the
        // chosen date before submitting. The returned hours text is not needed here.
        recuperarHoras(mappings);
        //Enviamos los datos buscados
        mappings.clear();
        // The date goes under the picker input's name, so the submit carries the selected day.
        mappings.put(actualPage.select("[name*=dtpFecha_input]").first().attr("name"), fecha);
        //Volvemos a extraer
        Element lanzador = actualPage.select("button[type=submit]").first();
        // The submit button's own name is sent as both key and value, marking it as the component
        // that fired.
        mappings.put(lanzador.attr("name"), lanzador.attr("name"));
        mappings.put("javax.faces.partial.ajax", "true");
        mappings.put("javax.faces.source", lanzador.attr("name"));
        //Extraemos el execute
        mappings.put("javax.faces.partial.execute", "@all");
        //Extraemos el render
        String[] cadena = Helper.extractJsonOnclick(lanzador.attr("onClick")).split(",", -1);
        String render = null;
        for (int i = 0; i < cadena.length && render == null; i++) {
            String valor = cadena[i];
            if (valor.contains("u:")) {
                render = valor.substring(3, valor.length() - 1);
            }
        }
        mappings.put("javax.faces.partial.render", render);
        //Extraemos los elementos hidden
        Elements hidden = actualPage.select("input[type=hidden]");
        // The hidden inputs include the ViewState refreshed by the dateSelect reply just before.
        if (!hidden.isEmpty()) {
            Iterator<Element> iterator = hidden.iterator();
            while (iterator.hasNext()) {
                Element ele = iterator.next();
                mappings.put(ele.attr("name"), ele.attr("value"));
            }
        }
        Connection connection = Jsoup.connect("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionFecha.jsf" + Helper.getWindowQueryP()).timeout(Constantes.timeout).cookies(Helper.getCookie())
                .data(mappings).referrer("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionFecha.jsf" + Helper.getWindowQueryP()).followRedirects(false)
                .header("Faces-Request", "partial/ajax").method(Connection.Method.POST);
        Connection.Response responseHuecos = connection.execute();
        Helper.getCookie().putAll(responseHuecos.cookies());
        if (HttpURLConnection.HTTP_OK == responseHuecos.statusCode()) {
            // After a 200 reply the slot page is fetched with a separate GET, and its links are
            // the hours offered.
            Connection.Response resconsulta = Jsoup.connect("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionHueco.jsf" + Helper.getWindowQueryP()).timeout(Constantes.timeout).cookies(Helper.getCookie())
                    .referrer("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionFecha.jsf" + Helper.getWindowQueryP()).followRedirects(false).method(Connection.Method.GET)
                    .execute();
            Helper.getCookie().putAll(resconsulta.cookies());
            actualPage = resconsulta.parse();
            // When the page lists no slot links, horasElem and listHoraAjustada keep their
            // previous content.
            if (!actualPage.select("div.lista-huecos div ul li a").isEmpty()) {
                horasElem = actualPage.select("div.lista-huecos div ul li a");
                listHoraAjustada.clear();
                for (Element hueco : horasElem) {
                    // The label is the inner HTML of each slot's first h2, taken in the same order
                    // as horasElem.
                    listHoraAjustada.add(hueco.select("h2").first().html());
                }
                this.dataAdapterHoraAjustada.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            }
        }
    }

    /**
     * Hides the form and shows the loading image on the UI thread. The Thread object is never
     * started; runOnUiThread only calls its run method.
     */
    public void loadLayout() {
        getActivity().runOnUiThread(new Thread() {
            @Override
            public void run() {
                layout.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                // The animation starts only when none is attached. If one is attached it is
                // cleared instead, and unLoad clears it too, so the next loadLayout starts a fresh
                // one.
                if (loading.getAnimation() == null) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.load_anim);

                    animation.setRepeatCount(Animation.INFINITE);
                    animation.reset();
                    loading.startAnimation(animation);
                } else {
                    loading.clearAnimation();
                }
            }
        });
    }

    /**
     * For worker threads: the restore is posted to the UI thread.
     */
    public void unLoad(final Response response) {
        unLoad(response, true);
    }

    /**
     * Runs the restore at once, so it must be called on the UI thread, as avanzar's runnable does.
     */
    public void unLoadSinThread(final Response response) {
        unLoad(response, false);
    }

    /**
     * Shows the form again, stops the loading image and resets errorTarjeta and excepcion. It
     * shows a snackbar only for a non-empty message, dark for OK_CODE and red for any other code;
     * a null or "" message just restores the layout.
     */
    private void unLoad(final Response response, Boolean thread) {
        if(thread){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout.setVisibility(View.VISIBLE);
                    loading.clearAnimation();
                    loading.setVisibility(View.GONE);
                    if (errorTarjeta) {
                        errorTarjeta = false;
                    }
                    if (excepcion) {
                        excepcion = false;
                    }
                    if (!(response.getMessage() == null || response.getMessage().equals(""))) {
                        int color = response.getCode() == Response.OK_CODE ? R.color.dark : R.color.red;
                        Snackbar snackbar = Snackbar
                                .make(layout, response.getMessage(), Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(getResources().getColor(color));
                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setTextColor(getResources().getColor(R.color.white));
                        snackbar.show();
                    }
                }
            });
        } else {
            layout.setVisibility(View.VISIBLE);
            loading.clearAnimation();
            loading.setVisibility(View.GONE);
            if (errorTarjeta) {
                errorTarjeta = false;
            }
            if (excepcion) {
                excepcion = false;
            }
            if (!(response.getMessage() == null || response.getMessage().equals(""))) {
                int color = response.getCode() == Response.OK_CODE ? R.color.dark : R.color.red;
                Snackbar snackbar = Snackbar
                        .make(layout, response.getMessage(), Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(getResources().getColor(color));
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.white));
                snackbar.show();
            }
        }
    }

    private void avanzar() {
        // Posted to the UI thread because workers call it. The order of checks is excepcion, then
        // errorLogado, then the step in etapa.
        getActivity().runOnUiThread(new Thread() {
            @Override
            public void run() {
                mostrarBotonesAccion();
                // On a connection failure the screen is left: the back stack is popped when it has
                // entries, or MainFragment replaces the container when it is empty.
                if (excepcion) {
                    unLoad(new Response(Response.ERROR_DATA_CODE,
                            getResources().getString(R.string.errorConexion)));
                    FragmentManager fragmentManager = myContext.getSupportFragmentManager();
                    if (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStack();
                    } else {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.container, new MainFragment());
                        fragmentTransaction.commit();
                    }
                } else {
                    // Not exclusive with the step checks below, so after leaving the screen the
                    // etapa branch matching the current step still runs.
                    if (errorLogado) {
                        unLoad(new Response(Response.ERROR_DATA_CODE, "Algún dato de su tarjeta es incorrecto"));
                        FragmentManager fragmentManager = myContext.getSupportFragmentManager();
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStack();
                        } else {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.container, new MainFragment());
                            fragmentTransaction.commit();
                        }
                    }
                    // Each step turns off the previous spinner, attaches its adapter, and stores
                    // every selection in the single indiceSpinner field. The next button therefore
                    // always acts on the spinner of the current step.
                    if (etapa == 1) {
                        spinnerTipoCita.setVisibility(View.VISIBLE);
                        spinnerTipoCita.setAdapter(dataAdapterTipoCita);
                        spinnerTipoCita.setEnabled(true);
                        spinnerTipoCita.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                indiceSpinner = spinnerTipoCita.getSelectedItemPosition();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    } else if (etapa == 2) {
                        spinnerTipoCita.setEnabled(false);
                        spinnerTipoConsulta.setEnabled(true);
                        spinnerTipoConsulta.setAdapter(dataAdapterTipoConsulta);
                        spinnerTipoConsulta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                indiceSpinner = spinnerTipoConsulta.getSelectedItemPosition();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        spinnerTipoConsulta.setVisibility(View.VISIBLE);
                        unLoad(new Response(Response.OK_CODE, null));

                    } else if (etapa == 3) {
                        spinnerTipoConsulta.setEnabled(false);
                        spinnerCentro.setEnabled(true);
                        spinnerCentro.setAdapter(dataAdapterCentro);
                        spinnerCentro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                indiceSpinner = spinnerCentro.getSelectedItemPosition();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        spinnerCentro.setVisibility(View.VISIBLE);
                        if (centrosElem.size() == 1) {
                            // With a single centre, position 1 (the first row after the hint) is
                            // chosen. With etapa 3 and indiceSpinner 1, the programmatic click
                            // starts loading that centre's dates at once.
                            spinnerCentro.setSelection(1);
                            indiceSpinner = 1;
                            spinnerCentro.setEnabled(false);
                            nextButton.performClick();
                        }
                        // The layout is restored right away, even when a click was just issued;
                        // that click's task shows the loading image again on its own.
                        unLoadSinThread(new Response(Response.OK_CODE, null));

                    } else if (etapa == 4) {
                        // Step 4 appears whenever avanzar runs with etapa 4, and shows whatever
                        // dataAdapterFecha currently holds.
                        spinnerCentro.setEnabled(false);
                        spinnerFecha.setEnabled(true);
                        spinnerFecha.setAdapter(dataAdapterFecha);
                        spinnerFecha.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                indiceSpinner = spinnerFecha.getSelectedItemPosition();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        spinnerFecha.setVisibility(View.VISIBLE);
                        unLoadSinThread(new Response(Response.OK_CODE, null));

                    } else if (etapa == 5) {
                        // Step 5 shows the hours loaded into listHoraAjustada by
                        // cargarHorasDisponibles.
                        spinnerHoraAjustada.setAdapter(dataAdapterHoraAjustada);
                        spinnerHoraAjustada.setEnabled(true);
                        spinnerFecha.setEnabled(false);
                        spinnerHoraAjustada.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                indiceSpinner = spinnerHoraAjustada.getSelectedItemPosition();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        spinnerHoraAjustada.setVisibility(View.VISIBLE);
                        unLoad(new Response(Response.OK_CODE, ""));

                    } else if (etapa == 6) {
                        // Step 6 reads the confirmation page that seleccionarHueco left in
                        // actualPage. Every span used below must exist, since first() is read
                        // without checks.
                        FragmentTransaction fragmentTransaction = myContext.getSupportFragmentManager().beginTransaction();
                        Fragment fragment = new ConfirmarCitaFragment();

                        Bundle bundle = new Bundle();
                        // Span ids are matched by fragment and their inner HTML unescaped, so
                        // entities in names and places show as plain characters.
                        String nombre = StringEscapeUtils.unescapeHtml(actualPage.select("span[id*=paciente]").first().html());
                        String tipoConsulta = StringEscapeUtils.unescapeHtml(actualPage.select("span[id*=categoriaCita]").first().html());
                        String fecha = StringEscapeUtils.unescapeHtml(actualPage.select("span[id*=fechaCita]").first().html());
                        String profesional = StringEscapeUtils.unescapeHtml(actualPage.select("span[id*=profesionalCita]").first().html());
                        String lugar = StringEscapeUtils.unescapeHtml(actualPage.select("span[id*=centroCita]").first().html());
                        //Añadir detector checkbox
                        bundle.putBoolean("permiteTelefonica", false);
                        // alertaMedico is true when the professional span has any non-empty class
                        // attribute.
                        bundle.putBoolean("alertaMedico", !actualPage.select("span[id*=profesionalCita]").first().attr("class").equals(""));
                        // A div.ui-checkbox means the page offers a telephone option. Its ids,
                        // render target and state are passed on so the next fragment can post the
                        // change.
                        if (!actualPage.select("div.ui-checkbox").isEmpty()) {
                            bundle.putBoolean("permiteTelefonica", true);
                            String idCheckBox = actualPage.select("div.ui-checkbox").first().id();
                            String idInputCheck = actualPage.select("div.ui-checkbox input").first().id();
                            //Extraemos el render
                            String[] cadena = Helper.extractJsonOnclick(actualPage.select("div.ui-checkbox input").first().attr("onchange")).split(",", -1);
                            String render = null;
                            for (int i = 0; i < cadena.length && render == null; i++) {
                                String valor = cadena[i];
                                if (valor.contains("u:")) {
                                    render = valor.substring(3, valor.length() - 1);
                                }
                            }
                            bundle.putString("renderCheck", render);
                            //Red telefonica
                            bundle.putString("idCheck", idCheckBox);
                            bundle.putString("idInput", idInputCheck);
                            // Jsoup returns "" for a missing attribute, so a checkbox without
                            // disabled or checked gives false for that flag.
                            boolean deshabilitar = "disabled".equals(actualPage.select("div.ui-checkbox input").first().attr("disabled"));
                            boolean seleccionado = "checked".equals(actualPage.select("div.ui-checkbox input").first().attr("checked"));
                            bundle.putBoolean("disabledCheckBox", deshabilitar);
                            bundle.putBoolean("checkedCheckBox", seleccionado);
                            // A disabled box that is not ticked means no telephone option. A
                            // disabled ticked box still counts as allowed.
                            if (deshabilitar && !seleccionado) {
                                bundle.putBoolean("permiteTelefonica", false);
                            }
                        }
                        // Whatever the alert view holds is passed on, including empty text when no
                        // alert was shown.
                        if (textoAlerta.getText() != null) {
                            bundle.putString("mensajeAlerta", String.valueOf(textoAlerta.getText()));
                        }
                        //Submit
                        //Extraemos el render
                        String[] cadena = Helper.extractJsonOnclick(actualPage.select("button.ui-icon-aceptar[type=submit]").first().attr("onclick")).split(",", -1);
                        // The accept button's render target, id, the SUBMIT hidden field name and
                        // the ViewState are what the next fragment needs to post the confirmation.
                        String render = null;
                        for (int i = 0; i < cadena.length && render == null; i++) {
                            String valor = cadena[i];
                            if (valor.contains("u:")) {
                                render = valor.substring(3, valor.length() - 1);
                            }
                        }
                        bundle.putString("renderButton", render);
                        String idBoton = actualPage.select("button.ui-icon-aceptar[type=submit]").first().id();
                        String submitName = actualPage.select("input[type=hidden][name*=SUBMIT]").first().attr("name");
                        bundle.putString("idButton", idBoton);
                        bundle.putString("submit", submitName);
                        // The referrer is the confirmation page with the same window query, so the
                        // follow-up POST matches this session's JSF window.
                        bundle.putString("referrer", "https://cita.sergas.es" + "/citainternet/mobile/citas/solicitud/confirmacionCita.jsf" + Helper.getWindowQueryP());
                        bundle.putString("viewState", actualPage.select("input[type=hidden][name=javax.faces.ViewState]").first().val());
                        // Summary text shown by the next screen, with one labelled line per field.
                        bundle.putString("resumen", "Paciente: " + nombre + "\n" + "Prestación: " + tipoConsulta + "\n" + "Lugar: " + lugar + "\n" + "Médico: " + profesional + "\n" + "Fecha: " + fecha);

                        fragment.setArguments(bundle);
                        // Added to the back stack, so BACK from the confirmation screen returns to
                        // this fragment.
                        fragmentTransaction.replace(R.id.container, fragment).addToBackStack(null);
                        fragmentTransaction.commit();
                        unLoadSinThread(new Response(Response.OK_CODE, null));
                    }
                }
            }
        });
    }

    /**
     * Moves back one step on the UI thread. Steps 3 and later fetch the earlier page again on a
     * PasoTask, because actualPage must hold that page before its next POST can be replayed.
     */
    private void retroceder() {
        getActivity().runOnUiThread(new Thread() {
            @Override
            public void run() {
                mostrarBotonesAccion();
                // From steps 0 and 1 the fragment is popped only when the back stack holds more
                // than one entry. etapa is reset either way.
                if (etapa == 1 || etapa == 0) {
                    if (myContext.getSupportFragmentManager().getBackStackEntryCount() > 1) {
                        myContext.getSupportFragmentManager().popBackStack();
                    }
                    etapa = 0;
                } else if (etapa == 2 && !centro) {
                    // Going back from the service step restarts the flow from login and the
                    // category list.
                    etapa = 0;
                    inicializar();
                } else if (etapa == 3) {
                    // From the centre step the service page is fetched again, giving fresh links
                    // and ViewState, and the flow returns to step 2 with the centre and date
                    // spinners hidden.
                    mainTask = new PasoTask(new MyThread() {
                        @Override
                        public void run() {
                            try {
                                loadLayout();
                                //Volvemos a recuperar las prestaciones
                                Connection.Response resconsulta = Jsoup.connect(SEARCH_PRESTACION + Helper.getWindowQueryP()).timeout(Constantes.timeout).cookies(Helper.getCookie())
                                        .referrer("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionCentro.jsf" + Helper.getWindowQueryP()).followRedirects(false).method(Connection.Method.GET)
                                        .execute();
                                actualPage = resconsulta.parse();
                                Helper.getCookie().putAll(resconsulta.cookies());
                                if (!actualPage.select("div.lista-prestaciones a").isEmpty()) {
                                    datosConsulta = actualPage.select("div.lista-prestaciones a");
                                    listTipoConsulta.clear();
                                    for (int i = 0; i < datosConsulta.size(); i++) {
                                        listTipoConsulta.add(datosConsulta.get(i).select("h2").get(0).text());
                                    }
                                    dataAdapterTipoConsulta.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                }
                                // Set before avanzar runs, so avanzar shows the service step
                                // again.
                                etapa = 2;
                                myContext.runOnUiThread(new Thread() {
                                    @Override
                                    public void run() {
                                        spinnerCentro.setEnabled(true);
                                        spinnerCentro.setVisibility(View.INVISIBLE);
                                        spinnerFecha.setEnabled(true);
                                        spinnerFecha.setVisibility(View.INVISIBLE);
                                    }
                                });
                                // unLoad is posted before avanzar, so excepcion is already reset
                                // when avanzar reads it.
                                unLoad(new Response(Response.OK_CODE, null));
                                avanzar();
                            } catch (IOException ex) {
                                unLoad(new Response(Response.ERROR_DATA_CODE,
                                        getResources().getString(R.string.errorConexion)));
                                // An IOException leaves the screen the same way avanzar does on a
                                // connection error.
                                FragmentManager fragmentManager = myContext.getSupportFragmentManager();
                                if (fragmentManager.getBackStackEntryCount() > 0) {
                                    fragmentManager.popBackStack();
                                } else {
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.replace(R.id.container, new MainFragment());
                                    fragmentTransaction.commit();
                                }
                            }
                        }
                    });
                    mainTask.execute();
                } else if (etapa == 4) {
                    // Set on the UI thread before the task below starts. The task then sets etapa
                    // again itself.
                    etapa = 3;
                    // With a single centre the flow returns to step 2 instead of 3. avanzar's step
                    // 3 would pick that centre and move forward again at once.
                    if (centrosElem.size() == 1) {
                        mainTask = new PasoTask(new MyThread() {
                            @Override
                            public void run() {
                                try {
                                    loadLayout();
                                    //Volvemos a recuperar las prestaciones
                                    Connection.Response resconsulta = Jsoup.connect(SEARCH_PRESTACION + Helper.getWindowQueryP()).timeout(Constantes.timeout).cookies(Helper.getCookie())
                                            .referrer("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionFecha.jsf" + Helper.getWindowQueryP()).followRedirects(false).method(Connection.Method.GET)
                                            .execute();
                                    actualPage = resconsulta.parse();
                                    Helper.getCookie().putAll(resconsulta.cookies());
                                    if (!actualPage.select("div.lista-prestaciones a").isEmpty()) {
                                        datosConsulta = actualPage.select("div.lista-prestaciones a");
                                        listTipoConsulta.clear();
                                        for (int i = 0; i < datosConsulta.size(); i++) {
                                            listTipoConsulta.add(datosConsulta.get(i).select("h2").get(0).text());
                                        }
                                        dataAdapterTipoConsulta.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    }
                                    etapa = 2;
                                    myContext.runOnUiThread(new Thread() {
                                        @Override
                                        public void run() {

                                            spinnerCentro.setEnabled(true);
                                            spinnerCentro.setVisibility(View.INVISIBLE);
                                            spinnerFecha.setEnabled(true);
                                            spinnerFecha.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    unLoad(new Response(Response.OK_CODE, null));
                                    avanzar();
                                } catch (IOException ex) {
                                    unLoad(new Response(Response.ERROR_DATA_CODE,
                                            getResources().getString(R.string.errorConexion)));
                                    FragmentManager fragmentManager = myContext.getSupportFragmentManager();
                                    if (fragmentManager.getBackStackEntryCount() > 0) {
                                        fragmentManager.popBackStack();
                                    } else {
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.replace(R.id.container, new MainFragment());
                                        fragmentTransaction.commit();
                                    }
                                }
                            }
                        });
                        mainTask.execute();
                    } else {
                        // With several centres the centre page is fetched again and listed, and
                        // the flow returns to step 3 with the date spinner hidden.
                        mainTask = new PasoTask(new MyThread() {
                            @Override
                            public void run() {
                                try {
                                    loadLayout();
                                    //Retroceso
                                    Connection connection = Jsoup.connect("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionCentro.jsf" + Helper.getWindowQueryP()).timeout(Constantes.timeout)
                                            .cookies(Helper.getCookie())
                                            .referrer(SEARCH_PRESTACION + Helper.getWindowQueryP());
                                    Connection.Response response = connection.followRedirects(false).method(Connection.Method.GET).execute();
                                    Helper.getCookie().putAll(response.cookies());
                                    actualPage = response.parse();
                                    if (!actualPage.select("div.lista-centros a").isEmpty()) {
                                        centrosElem = actualPage.select("div.lista-centros a");
                                        listCentro.clear();
                                        for (int i = 0; i < (centrosElem.size()); i++) {
                                            // Here the label is the whole anchor text, while
                                            // obtenerCentro uses only the h2 text.
                                            listCentro.add(centrosElem.get(i).text());
                                            centrosValue.add(centrosElem.get(i).attr("value"));
                                        }
                                        dataAdapterCentro.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    }
                                    etapa = 3;
                                    myContext.runOnUiThread(new Thread() {
                                        @Override
                                        public void run() {
                                            spinnerFecha.setEnabled(true);
                                            spinnerFecha.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                } catch (IOException e) {
                                    // Errors only set flags here. The avanzar call below then
                                    // reacts to excepcion.
                                    excepcion = true;
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    errorSeleccionFecha = true;
                                }
                                avanzar();
                            }
                        });
                        mainTask.execute();
                    }
                } else if (etapa == 5 || etapa == 6 || etapa == 7) {
                        // From the hour or confirmation step the date page is fetched again, and
                        // every date's hours are queried once more. This ends in step 4 with the
                        // hour spinner hidden.
                        mainTask = new PasoTask(new MyThread() {
                            @Override
                            public void run() {
                                try {
                                    loadLayout();
                                    Connection.Response resconsulta = Jsoup.connect("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionFecha.jsf" + Helper.getWindowQueryP()).timeout(Constantes.timeout).cookies(Helper.getCookie())
                                            .referrer("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionCentro.jsf" + Helper.getWindowQueryP()).followRedirects(true).method(Connection.Method.GET)
                                            .execute();
                                    Helper.getCookie().putAll(resconsulta.cookies());
                                    actualPage = resconsulta.parse();
                                    Elements scripts = actualPage.select("script");
                                    fechas = null;
                                    for (Element script : scripts) {
                                        if (script.html().contains("fechasConHuecosLibres")) {
                                            fechas = findFechas(script.html());
                                            break;
                                        }
                                    }
                                    // When no dates are found, listFecha keeps its previous rows
                                    // and the flow still returns to step 4.
                                    if (!(fechas == null || fechas.isEmpty())) {
                                        recuperarHorasYCargarArray();
                                        dataAdapterFecha.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    }
                                    // etapa is set only after the hours were loaded, so an
                                    // exception above keeps the current step.
                                    etapa = 4;
                                    myContext.runOnUiThread(new Thread() {
                                        @Override
                                        public void run() {
                                            spinnerHoraAjustada.setVisibility(View.INVISIBLE);
                                            spinnerHoraAjustada.setEnabled(true);
                                        }
                                    });
                                    avanzar();
                                } catch (Exception ex) {
                                    Snackbar snackbar = Snackbar
                                            .make(layout, "Error cargando fechas, vuelva a inciar la petición", Snackbar.LENGTH_LONG);
                                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.red));
                                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                    textView.setTextColor(getResources().getColor(R.color.white));
                                    snackbar.show();
                                    // The step on show stays, with its layout back in place of the
                                    // loading animation.
                                    unLoad(new Response(Response.ERROR_DATA_CODE, null));
                                }

                            }
                        });
                        mainTask.execute();
                }
            }
        });
    }

    /**
     * Resets the form to step 0 and starts the category load on a new PasoTask. It creates new
     * lists and adapters, which avanzar attaches to the spinners as each step is reached again.
     */
    private void inicializar() {
        textoAlerta.setVisibility(View.GONE);
        // fechasValue gets a new list here, while centrosValue keeps its contents.
        this.fechasValue = new ArrayList<>();
        etapa = 0;
        mostrarBotonesAccion();
        spinnerCentro.setVisibility(View.GONE);
        spinnerTipoConsulta.setVisibility(View.GONE);
        spinnerTipoCita.setVisibility(View.GONE);
        spinnerFecha.setVisibility(View.GONE);
        // Step 0 hides all spinners except the hour spinner and shows only the next button until
        // the categories arrive.
        centro = false;
        listTipoConsulta = new ArrayList<>();
        listTipoCita = new ArrayList<>();
        listFecha = new ArrayList<>();
        listCentro = new ArrayList<>();
        listHoraAjustada = new ArrayList<>();
        dataAdapterTipoConsulta = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, listTipoConsulta);
        dataAdapterTipoCita = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, listTipoCita);
        dataAdapterFecha = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, listFecha);
        dataAdapterCentro = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, listCentro);
        dataAdapterHoraAjustada = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, listHoraAjustada);
        mainTask = new PasoTask(new MyThread() {
            @Override
            public void run() {
                try {
                    loadLayout();
                    obtenerTiposCita();
                    unLoad(new Response(Response.OK_CODE, null));
                } catch (MyException e) {
                    // A cancelled task comes from the back button or BACK key, which already
                    // restored the layout, so no error is shown.
                    if (!mainTask.isCancelled()) {
                        unLoad(new Response(Response.ERROR_DATA_CODE, e.getMensaje()));
                    }
                } catch (Exception e) {
                    if (!mainTask.isCancelled()) {
                        unLoad(new Response(Response.ERROR_DATA_CODE, "Error, inténtelo de nuevo más adelante"));
                    }
                }
            }
        });
        mainTask.execute();
    }

    /**
     * The back button appears from step 1 on, and the next button is always visible.
     */
    private void mostrarBotonesAccion() {
        if (etapa > 0) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);

        }
        //Botones de acción
        nextButton.setVisibility(View.VISIBLE);
    }


    /**
     * The back button cancels a running step before going back. The next button runs the request
     * for the current step only when a real row (position > 0) is selected; with the hint row
     * nothing happens.
     */
    private void onClicks() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Para el thread
                if (mainTask != null && mainTask.isRunning()) {
                    mainTask.cancel(true);
                    unLoad(new Response(Response.OK_CODE, ""));
                }
                retroceder();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IOException leaves the screen. Only after a successful load does etapa become 2.
                if (etapa == 1 && indiceSpinner > 0) {
                    mainTask = new PasoTask(new MyThread() {
                        @Override
                        public void run() {
                            try {
                                loadLayout();
                                obtenerTiposConsulta();
                                etapa = 2;
                                avanzar();
                            } catch (IOException ex) {
                                unLoad(new Response(Response.ERROR_DATA_CODE,
                                        getResources().getString(R.string.errorConexion)));
                                FragmentManager fragmentManager = myContext.getSupportFragmentManager();
                                if (fragmentManager.getBackStackEntryCount() > 0) {
                                    fragmentManager.popBackStack();
                                } else {
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.replace(R.id.container, new MainFragment());
                                    fragmentTransaction.commit();
                                }
                            }
                        }
                    });
                    mainTask.execute();
                } else if (etapa == 2 && indiceSpinner > 0) {
                    mainTask = new PasoTask(new MyThread() {
                        @Override
                        public void run() {
                            try {
                                loadLayout();
                                // The service index is the spinner position minus one, for example
                                // position 2 gives datosConsulta.get(1).
                                obtenerCentro(indiceSpinner - 1);
                                // etapa advances only when obtenerCentro returns, so after a
                                // MyException avanzar shows the service step again with the layout
                                // restored.
                                etapa = 3;
                            } catch (MyException e) {
                                Snackbar snackbar = Snackbar
                                        .make(layout, e.getMensaje(), Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.red));
                                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                textView.setTextColor(getResources().getColor(R.color.white));
                                snackbar.show();
                            } catch (IOException e) {
                                // IOException sets excepcion, so the avanzar call below leaves the
                                // screen after the snackbar.
                                excepcion = true;
                                Snackbar snackbar = Snackbar
                                        .make(layout, e.getMessage(), Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.red));
                                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                textView.setTextColor(getResources().getColor(R.color.white));
                                snackbar.show();
                            } catch (ArrayIndexOutOfBoundsException e) {
                                errorSeleccionFecha = true;
                                Snackbar snackbar = Snackbar
                                        .make(layout, e.getMessage(), Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.red));
                                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                textView.setTextColor(getResources().getColor(R.color.white));
                                snackbar.show();
                            }
                            avanzar();
                        }
                    });
                    mainTask.execute();
                } else if (etapa == 3 && indiceSpinner > 0) {
                    // etapa moves to 4 before the request, so avanzar shows the date step even
                    // when cargarFechas throws; the error appears only in the snackbar.
                    etapa = 4;
                    mainTask = new PasoTask(new MyThread() {
                        @Override
                        public void run() {
                            try {
                                loadLayout();
                                // The centre link is taken by spinner position minus one from the
                                // list shown in step 3.
                                cargarFechas(centrosElem.get(indiceSpinner - 1));
                            } catch (MyException e) {
                                Snackbar snackbar = Snackbar
                                        .make(layout, e.getMensaje(), Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.red));
                                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                textView.setTextColor(getResources().getColor(R.color.white));
                                snackbar.show();
                            } catch (Exception ex) {
                                Snackbar snackbar = Snackbar
                                        .make(layout, "Error cargando fechas, vuelva a inciar la petición", Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.red));
                                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                textView.setTextColor(getResources().getColor(R.color.white));
                                snackbar.show();
                            }
                            avanzar();
                        }
                    });
                    mainTask.execute();
                } else if (etapa == 4 && indiceSpinner > 0) {
                    mainTask = new PasoTask(new MyThread() {
                        @Override
                        public void run() {
                            try {
                                loadLayout();
                                //Enviamos la fecha seleccionada en el calendario, recuperamos las horas.
                                cargarHorasDisponibles(indiceSpinner - 1);
                            } catch (IOException | MyException e) {
                                // Any failure loading hours sets excepcion. etapa still becomes 5,
                                // but avanzar then takes the connection error path and leaves the
                                // screen.
                                excepcion = true;
                            }
                            etapa = 5;
                            avanzar();
                        }
                    });
                    mainTask.execute();
                } else if (etapa == 5 && indiceSpinner > 0) {
                    mainTask = new PasoTask(new MyThread() {
                        @Override
                        public void run() {
                            try {
                                loadLayout();
                                // On failure the snackbar is shown and etapa stays 5.
                                seleccionarHueco();
                                etapa = 6;
                            } catch (Exception e) {
                                Snackbar snackbar = Snackbar
                                        .make(layout, "Error seleccionando hora, vuelva a inciar la petición", Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.red));
                                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                textView.setTextColor(getResources().getColor(R.color.white));
                                snackbar.show();
                            }

                            // Stage 6 is set only when the slot was selected, so avanzar reads the
                            // confirmation fields from actualPage; otherwise it shows the hours
                            // again.
                            avanzar();
                        }
                    });
                    mainTask.execute();

                }
            }
        });
    }

    /**
     * Replays a click on the chosen slot with all hidden inputs, then loads the confirmation page
     * into actualPage. When that page lacks the categoriaCita span it throws MyException. These
     * two requests set no timeout, so Jsoup's default applies.
     */
    private void seleccionarHueco() throws IOException, MyException {
        // The slot is taken by spinner position minus one from the links read by
        // cargarHorasDisponibles.
        Element elemento = horasElem.get(indiceSpinner - 1);
        Map<String, String> mappings;
        mappings = new HashMap<String, String>(1);
        mappings.clear();
        mappings.put("javax.faces.partial.ajax", "true");
        mappings.put("javax.faces.source", elemento.id());
        mappings.put("javax.faces.partial.execute", "@all");
        mappings.put(elemento.id(), elemento.id());
        //Extraemos los elementos hidden
        Elements hidden = actualPage.select("input[type=hidden]");
        // The hidden inputs, ViewState included, come from the hour page loaded in the previous
        // step.
        if (!hidden.isEmpty()) {
            Iterator<Element> iterator = hidden.iterator();
            while (iterator.hasNext()) {
                Element ele = iterator.next();
                mappings.put(ele.attr("name"), ele.attr("value"));
            }
        }

        Connection.Response response = Jsoup.connect("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionHueco.jsf" + Helper.getWindowQueryP()).cookies(Helper.getCookie())
                .header("Faces-Request", "partial/ajax").data(mappings).followRedirects(false)
                .referrer("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionHueco.jsf" + Helper.getWindowQueryP())
                .method(Connection.Method.POST).execute();
        //Guardo la cookie
        Helper.getCookie().putAll(response.cookies());
        // With a non-200 reply nothing is fetched, and actualPage still holds the hour page.
        if (HttpURLConnection.HTTP_OK == response.statusCode()) {
            Connection.Response resumen = Jsoup.connect("https://cita.sergas.es/citainternet/mobile/citas/solicitud/confirmacionCita.jsf" + Helper.getWindowQueryP()).cookies(Helper.getCookie())
                    .referrer("https://cita.sergas.es/citainternet/mobile/citas/solicitud/seleccionHueco.jsf" + Helper.getWindowQueryP())
                    .method(Connection.Method.GET).execute();
            actualPage = resumen.parse();
            Helper.getCookie().putAll(resumen.cookies());

            // The categoriaCita span is the marker that the confirmation page was reached.
            // avanzar's step 6 reads it and four other spans.
            if (actualPage.select("span[id*=categoriaCita]").isEmpty()) {
                throw new MyException("Error seleccionando hora y recuperando resumen");
            }

        }
    }

    /**
     * Takes a pipe-separated slot string. A "-" in field 3 returns "1". Otherwise it scans the
     * page in response for name = 'digits' assignments; matching stops at the first codProf equal
     * to field 3 (result "") or when a differing codProf and a codCentro have both been seen. It
     * then returns "1" if that centre equals field 5, else "0", and returns "" when no pair is
     * found.
     */
    private String obtenerMismoCentro(String hueco_elegido) {
        String centroTelefonica = "";
        if (hueco_elegido.split("\\|")[3].equals("-")) {
            centroTelefonica = "1";
        } else {
            // Matches a word, " = ", then a quoted number, giving the name in group 1 and the
            // digits in group 2, for example codCentro = '7'.
            Pattern pattern = Pattern.compile("(\\w+) = '(\\d+?)'");
            Matcher matcher;
            Boolean matching = true;
            String profesional = null;
            String centro = null;
            matcher = pattern.matcher(response.html());
            // Worked case: field 3 = 34 and field 5 = 7 with codProf '12' before codCentro '7'.
            // The codProf 12 differs while no centre is known yet, so scanning goes on; codCentro
            // 7 then follows a known differing professional, and the result is "1".
            while (matcher.find() && matching) {
                if (matcher.group(1).equals("codCentro")) {
                    centro = matcher.group(2);
                    if (profesional != null) {
                        if (!profesional.equals(hueco_elegido.split("\\|")[3])) {
                            centroTelefonica = centro.equals(hueco_elegido.split("\\|")[5]) ? "1" : "0";
                        }
                        matching = false;
                    }
                }
                if (matcher.group(1).equals("codProf")) {
                    profesional = matcher.group(2);
                    if (profesional.equals(hueco_elegido.split("\\|")[3])) {
                        matching = false;
                    } else {
                        if (centro != null) {
                            centroTelefonica = centro.equals(hueco_elegido.split("\\|")[5]) ? "1" : "0";
                            matching = false;
                        }
                    }
                }

            }
        }
        return centroTelefonica;
    }

    private boolean comprobarHoras(Integer hora, Integer minutos, Integer horaIdonea1, Integer minutoIdoneo1, Integer horaIdonea2, Integer minutoIdoneo2) {
        // True when hora:minutos lies strictly before the first limit or strictly after the
        // second. With limits 9:30 and 13:00, 9:15 and 13:05 give true, while 9:30, 11:00 and
        // 13:00 give false.
        return (hora < horaIdonea1 || ((hora == horaIdonea1) && minutos < minutoIdoneo1)) || (hora > horaIdonea2 || (hora == horaIdonea2 && minutos > minutoIdoneo2));
    }

    private List<Date> findFechas(String text) throws MyException {
        // Finds the first fechasConHuecosLibres = [...] assignment up to its first closing
        // bracket. The leading group is optional, so the match can start at the variable name.
        Pattern pattern1 = Pattern.compile("(\\\\w)*fechasConHuecosLibres = \\[(.*?)\\]");
        Pattern pattern2 = Pattern.compile("\\[(.*?)\\]");
        Pattern pattern3 = Pattern.compile("\".*?\"");
        Matcher matcher1 = pattern1.matcher(text);
        List<Date> respuesta = new ArrayList<>(1);
        // No assignment found gives an empty list, which callers treat as no free dates.
        if (matcher1.find()) {
            Matcher matcher2 = pattern2.matcher(matcher1.group(0));
            if (matcher2.find()) {
                Matcher matcher3 = pattern3.matcher(matcher2.group(0));
                // Each double-quoted item inside the brackets is one date. For ["A","B"] the items
                // A and B are parsed in that order, and any item that fits no pattern stops the
                // whole parse with MyException.
                while (matcher3.find()) {
                    respuesta.add(parseStringToDate(matcher3.group(0).replace("\"", "")));
                }
            }
        }
        return respuesta;
    }

    /**
     * Tries the patterns in order and returns the first successful parse. A separator-less
     * ddMMyyyy value, as kept in fechasValue, fails the first four patterns and is read by the
     * last.
     */
    private Date parseStringToDate(String str) throws MyException {
        Date fecha;
        // SimpleDateFormat is lenient and may stop before the end of the text, so the order of
        // patterns decides which reading wins for ambiguous input.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        try {
            fecha = format.parse(str);
        } catch (ParseException ex) {
            format = new SimpleDateFormat("dd/MM/yyyy");
            try {
                fecha = format.parse(str);
            } catch (ParseException ex1) {
                format = new SimpleDateFormat("dd-MM-yyyy");
                try {
                    fecha = format.parse(str);
                } catch (ParseException ex2) {
                    format = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        fecha = format.parse(str);
                    } catch (ParseException ex3) {
                        format = new SimpleDateFormat("ddMMyyyy");
                        try {
                            fecha = format.parse(str);
                        } catch (ParseException ex4) {
                            // Reached only when all five patterns fail. The message includes the
                            // text that could not be parsed.
                            throw new MyException("No ha sido posible parsear la fecha " + str, ex3);
                        }
                    }
                }
            }
        }
        return fecha;
    }
}
