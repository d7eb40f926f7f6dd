/*
 * Shows a card holder's pending appointments. After the view is built, a background PasoTask logs
 * in with the card and scrapes the appointment pages into listaCitas. It then posts two UI steps:
 * unLoad hides the spinner and reports errors, and loadList binds the list to a RecyclerView. The
 * background side and the UI side share state only through listaCitas, cookies and the boolean
 * flags, which unLoad reads and clears. The card arrives as Gson JSON under the "tarjeta" key and
 * is passed on the same way to the create-appointment screen.
 */
package renvedor.sergas;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.gson.Gson;
import com.melnykov.fab.FloatingActionButton;

import renvedor.sergas.adapters.ListCitasAdapter;
import renvedor.sergas.model.Cita;
import renvedor.sergas.model.Tarjeta;
import renvedor.sergas.utils.Helper;
import renvedor.sergas.utils.MyException;
import renvedor.sergas.utils.MyThread;
import renvedor.sergas.utils.PasoTask;
import renvedor.sergas.utils.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ListaCitasFragment extends Fragment {

    private Snackbar mSnackBar;
    private TextView emptyText;
    private FloatingActionButton favButton;
    private ImageView loading;
    FrameLayout layout;
    /**
     * Set in onAttach; the background task posts all its view work through this activity, and the
     * adapter receives it as its context.
     */
    FragmentActivity myContext;
    /**
     * The map returned by Helper.login, null after a failed login; the page requests below send
     * Helper.getCookie instead, and this map is only handed to ListCitasAdapter.
     */
    private Map<String, String> cookies;

    /**
     * Created in onActivityCreated; the back key and the add button cancel it when isRunning
     * reports true.
     */
    PasoTask mainTask;
    Tarjeta tarjeta;
    /**
     * Set true only by obtenerCitasPendientes when the list page has no appointment links,
     * together with noCitas, and reset to false at the start of each scrape.
     */
    boolean fin = false;
    boolean noCitas = false;
    /**
     * Set when Helper.login returns null cookies; unLoad shows the card error and clears it.
     */
    boolean errorTarjeta = false;
    /**
     * Set by the task's catch blocks only while the task is not cancelled; unLoad shows the
     * connection error and clears it.
     */
    boolean errorConexion = false;
    private Document response3;
    private Handler h;

    /**
     * Filled on the background thread and handed to the adapter by loadList, which is posted only
     * after scraping has ended; cleared at the start of each scrape.
     */
    private List<Cita> listaCitas = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public ListaCitasFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the resource
        View rootView = inflater.inflate(R.layout.fragment_lista_citas, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(myContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        emptyText = (TextView) rootView.findViewById(R.id.emptytext);

        // The language preference defaults to "es", and only that exact value selects the _es
        // text; any other stored value keeps the _gl one.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String lang = sharedPref.getString("language", "es");
        String textCitaVacioGl = getResources().getString(R.string.citasVacio_gl);
        if ("es".equals(lang)) textCitaVacioGl = getResources().getString(R.string.citasVacio_es);
        emptyText.setText(textCitaVacioGl);

        favButton = (FloatingActionButton) rootView.findViewById(R.id.fab);

        // Restore the infomation by the savedInstanceState
        if (savedInstanceState != null) {
            String jsonTarjeta = savedInstanceState.getString("tarjeta");
            Gson gson = new Gson();
            tarjeta = gson.fromJson(jsonTarjeta, Tarjeta.class);
        }
        // Recover the info
        Bundle bundle = getArguments();
        // Arguments are read after the saved state, so when both carry a "tarjeta" JSON the
        // argument wins.
        if (bundle != null) {
            String jsonTarjeta = bundle.getString("tarjeta");
            Gson gson = new Gson();
            tarjeta = gson.fromJson(jsonTarjeta, Tarjeta.class);
        }


        // The root view must be focusable and focused, or its OnKeyListener never receives the
        // back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) { //Handle the back button press

                    // Helper.isDoubleBack is a shared guard: the first press sets it and a
                    // runnable clears it 500 ms later, so further presses inside that window are
                    // swallowed instead of popping a second screen.
                    if (!Helper.isDoubleBack()) {
                        Helper.doubleBack(true);
                        // A cancelled task skips its error reporting because its catch blocks
                        // check isCancelled, so unLoad is called here to stop the spinner.
                        if (mainTask != null && mainTask.isRunning()) {
                            mainTask.cancel(true);
                            unLoad(new Response(Response.OK_CODE, ""));
                        }
                        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Helper.doubleBack(false);
                            }
                        }, 500);
                    }
                    // Back is always consumed, even when the guard swallows it; other keys return
                    // false and keep their default handling.
                    return true;
                }
                return false;
            }
        });

        loading = (ImageView) rootView.findViewById(R.id.loading_img);

        layout = (FrameLayout) rootView.findViewById(R.id.todosCamp);

        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Loading layout
        loadLayout();

        // The add button stops any running scrape, then replaces this screen with
        // NewCrearCitaFragment. It passes the same card as "tarjeta" JSON and records the
        // transaction in the back stack as "tag2".
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainTask != null && mainTask.isRunning()) {
                    mainTask.cancel(true);
                }
                FragmentTransaction transaction = myContext.getSupportFragmentManager().beginTransaction();
                Fragment myFragment2 = new NewCrearCitaFragment();
                // Supply index input as an argument.
                Bundle args2 = new Bundle();
                Gson gson = new Gson();
                String json = gson.toJson(tarjeta);
                args2.putString("tarjeta", json);
                myFragment2.setArguments(args2);
                transaction.replace(R.id.container, myFragment2).addToBackStack("tag2");
                transaction.commit();
            }
        });

        // The task body runs consultarCitas and reports through unLoad. Any exception becomes the
        // connection-error flag, but only while the task is not cancelled, so a cancel during the
        // network calls shows no error.
        mainTask = new PasoTask(new MyThread() {
            public void run() {

                try {

                    consultarCitas();

                    // Also reached after a failed login, since consultarCitas then returns
                    // normally with errorTarjeta set and unLoad shows the card error.
                    unLoad(new Response(Response.OK_CODE, null));

                } catch (MyException e) {
                    if (mainTask != null && !mainTask.isCancelled()) {
                        errorConexion = true;
                        unLoad(new Response(Response.ERROR_DATA_CODE, e.getMensaje()));
                    }
                } catch (Exception e) {

                    if (mainTask != null && !mainTask.isCancelled()) {
                        errorConexion = true;
                        unLoad(new Response(Response.ERROR_DATA_CODE, "Error, inténtelo de nuevo más adelante"));
                    }
                }

                // Runs after success, error and cancellation alike. While the fragment is still
                // added, an adapter is bound in every outcome, showing whatever listaCitas holds,
                // possibly empty or partly filled after an error.
                loadList();
            }

        });
        mainTask.execute();
    }

    /**
     * Log in & seek for data
     *
     * @throws IOException
     * @throws MyException
     */
    private void consultarCitas() throws IOException, MyException {

        // A card that cannot log in is reported through errorTarjeta rather than an exception, and
        // no pages are fetched for it.
        cookies = Helper.login(tarjeta, myContext);

        if (cookies != null) {
            obtenerCitasPendientes();
        } else {
            errorTarjeta = true;
        }
    }

    /**
     * Get seek for the data
     *
     * @throws IOException
     */
    private void obtenerCitasPendientes() throws IOException {
        Document doc1;
        Map<String, String> data;
        String buttonName;
        String referrer;
        String editReferer;
        String editUrl;
        // Reset first so a rerun neither keeps earlier appointments nor a stale finished flag.
        fin = false;
        listaCitas.clear();

        // Every URL gets Helper.getWindowQueryP appended, read again before each request rather
        // than kept.
        referrer = "https://cita.sergas.es/citainternet/mobile/citas/gestion/listadoCitasPendientes.jsf" + Helper.getWindowQueryP();
        Connection.Response response2 = Jsoup.connect(referrer)
                .method(Connection.Method.GET)
                .referrer("https://cita.sergas.es/citainternet/mobile/index.jsp" + Helper.getWindowQueryP())
                .cookies(Helper.getCookie())
                .execute();
        // Cookies from every response are merged into the shared Helper cookie map, which each
        // following request sends. The requests must run in this order, because each page depends
        // on the server-side state left by the one before.
        Helper.getCookie().putAll(response2.cookies());


        doc1 = response2.parse();

        editReferer = "https://cita.sergas.es/citainternet/mobile/citas/gestion/listadoCitasPendientes.jsf" + Helper.getWindowQueryP();
        // Appointments are found as links under .citas-pendientes. With a 200 status and at least
        // one link, each link is opened in turn.
        if (HttpURLConnection.HTTP_OK == response2.statusCode() && !doc1.select(".citas-pendientes div a").isEmpty()) {
            noCitas = false;
            Elements aButtons = doc1.select(".citas-pendientes div a");
            data = new HashMap<String, String>(1);
            for (Element but : aButtons) {
                // clear data
                data.clear();
                buttonName = but.id();
                // The form mimics a JavaServer Faces partial AJAX click. The link's id is the
                // source and is also sent as its own parameter, and every hidden input of the
                // current list page, view state included, is copied in.
                data.put("javax.faces.partial.ajax", "true");
                data.put("javax.faces.source", buttonName);
                data.put("javax.faces.partial.execute", "@all");
                data.put(buttonName, buttonName);
                Elements viewStateElements = doc1.select("input[type=hidden]");
                for (Element viewStateElement : viewStateElements) {
                    data.put(viewStateElement.attr("name"), viewStateElement.val());
                }

                // send the ajax request
                Connection.Response response3 = Jsoup.connect(editReferer).
                        data(data)
                        .method(Connection.Method.POST)
                        .cookies(Helper.getCookie())
                        .header("Faces-Request", "partial/ajax")
                        .followRedirects(false)
                        .referrer(referrer)
                        .execute();
                // The POST body is not parsed; it only selects the appointment on the server, and
                // the edit page is then fetched with a GET.
                Helper.getCookie().putAll(response3.cookies());

                // Go to the edit page to get the details of the cita
                editUrl = "https://cita.sergas.es/citainternet/mobile/citas/gestion/edicionCita.jsf" + Helper.getWindowQueryP();
                Connection.Response response4 = Jsoup.connect(editUrl).
                        referrer(referrer)
                        .cookies(Helper.getCookie())
                        .method(Connection.Method.GET)
                        .execute();
                Helper.getCookie().putAll(response4.cookies());
                Document doc2 = response4.parse();

                // Only an edit page with a centroCita span yields a Cita; otherwise the link is
                // skipped, but the list page is still reloaded below.
                if (HttpURLConnection.HTTP_OK == response4.statusCode() && !doc2.select("span[id*=centroCita]").isEmpty()) {
                    // Select the new doc
                    String centro = "Centro: " + doc2.select("span[id*=centroCita]").first().text();
                    String fecha = doc2.select("span[id*=fechaCita]").first().text();
                    // The specialty comes from the h3 HTML with entities unescaped and may be
                    // extended in the loop below.
                    String especialidad = StringEscapeUtils.unescapeHtml(doc2.select("div.visualizacion div h3").html());
                    String nombre = doc2.select("span[id*=paciente]").first().text();
                    String doctor = "Médico: " + doc2.select("span[id*=profesionalCita]").first().text();
                    String advertencia = "";
                    // An attention message, when present, is put on a new line after the doctor's
                    // name, in the same Cita field.
                    if (!doc2.select("label[for*=msgAtencion]").isEmpty()) {
                        advertencia = "\n" + StringEscapeUtils.unescapeHtml(doc2.select("label[for*=msgAtencion]").html());
                    }
                    Date date = null;
                    String hora = null;
                    // Each bold span is sorted by its text. One with ':' becomes the time, and the
                    // last such wins; one with neither ':' nor '/' is appended to the specialty.
                    // For example, "Consulta", "12/03/24" and "10:30" give especialidad + " -
                    // Consulta" and hora "10:30". The date comes from the first span text that
                    // parseDate accepts.
                    for (Element infoCita : doc2.select(".imprimible div span.fuenteGrandeNegrita")) {
                        if (!infoCita.text().contains(":")) {
                            if (!infoCita.text().contains("/")) {
                                especialidad += " - " + infoCita.text();
                            }
                        }else{
                            hora = infoCita.text();
                        }
                        if (date == null) {
                            date = parseDate(infoCita.text());
                        }
                    }
                    // buttonName, the link id on the list page, is stored with the Cita; the
                    // parsed date and the time can each be null.
                    listaCitas.add(new Cita(centro, fecha, especialidad, nombre, doctor + advertencia, buttonName, date, hora));
                }
                // The list page is fetched again after every appointment and doc1 is replaced, so
                // the next POST copies the hidden inputs of the fresh page. The links iterated
                // stay those of the first page, and each is sent by its id.
                referrer = "https://cita.sergas.es/citainternet/mobile/citas/gestion/listadoCitasPendientes.jsf" + Helper.getWindowQueryP();
                // Back to the list of pending citas
                response2 = Jsoup.connect(referrer)
                        .method(Connection.Method.GET)
                        .referrer(editUrl)
                        .cookies(Helper.getCookie())
                        .execute();
                Helper.getCookie().putAll(response2.cookies());


                doc1 = response2.parse();

                editReferer = "https://cita.sergas.es/citainternet/mobile/citas/gestion/listadoCitasPendientes.jsf" + Helper.getWindowQueryP();
            }
        } else if (doc1.select(".citas-pendientes div a").isEmpty()) {
            fin = true;
            noCitas = true;
        }
    }

    /**
     * Tries five slash patterns in order and returns the first that parses, or null when all
     * throw. SimpleDateFormat is lenient by default and may stop before the end of the text, so
     * the first pattern already accepts most slash dates. For example, "05/03/24" gives 5 March
     * 2024, while a time such as "10:30" fails every pattern and gives null.
     */
    private Date parseDate(String text) {
        Date result;
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");
        try {
            result = formatter.parse(text);
        } catch (Exception e) {
            try {
                formatter = new SimpleDateFormat("dd/MM/yyyy");
                result = formatter.parse(text);
            } catch (Exception ex) {
                try {
                    formatter = new SimpleDateFormat("MM/dd/yy");
                    result = formatter.parse(text);
                } catch (Exception exc) {
                    try {
                        formatter = new SimpleDateFormat("MM/dd/yyyy");
                        result = formatter.parse(text);
                    } catch (Exception exce) {
                        try {
                            formatter = new SimpleDateFormat("yy/MM/dd");
                            result = formatter.parse(text);
                        } catch (Exception excep) {
                            result = null;

                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Loading layout
     */
    public void loadLayout() {
        layout.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);

        // The spin animation starts only when none is attached; a call while one is attached
        // clears it instead.
        if (loading.getAnimation() == null) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.load_anim);
            // Repeats until unLoad clears it.
            anim.setRepeatCount(Animation.INFINITE);
            anim.reset(); // reset the animation
            loading.startAnimation(anim);
        } else {
            loading.clearAnimation();
        }
    }

    /**
     * Called from the background task, so all view work is posted to the UI thread, where it is
     * skipped once back has taken this screen away. Each error flag is reset after its message is
     * shown.
     */
    public void unLoad(final Response response) {
        myContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                layout.setVisibility(View.VISIBLE);
                loading.clearAnimation();
                loading.setVisibility(View.GONE);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String lang = sharedPref.getString("language", "es");

                // The flags are checked independently, so if both were set the connection message
                // overwrites the card message in emptyText and a second snackbar follows.
                if (errorTarjeta) {
                    String textErrorCamposTarjetaGl = getResources().getString(R.string.errorCamposTarjeta_gl);
                    if ("es".equals(lang))
                        textErrorCamposTarjetaGl = getResources().getString(R.string.errorCamposTarjeta);
                    // emptyText keeps the error, so the empty list that loadList then shows
                    // explains why it is empty.
                    emptyText.setText(textErrorCamposTarjetaGl);
                    mSnackBar = Snackbar.make(layout, textErrorCamposTarjetaGl, Snackbar.LENGTH_LONG);
                    mSnackBar.getView().setBackgroundColor(getResources().getColor(R.color.red));
                    mSnackBar.show();
                    errorTarjeta = false;
                }
                if (errorConexion) {
                    String textErrorConexionGl = getResources().getString(R.string.errorConexion_gl);
                    if ("es".equals(lang))
                        textErrorConexionGl = getResources().getString(R.string.errorConexion);
                    emptyText.setText(textErrorConexionGl);
                    mSnackBar = Snackbar.make(layout, getResources().getString(R.string.errorConexion), Snackbar.LENGTH_LONG);
                    mSnackBar.getView().setBackgroundColor(getResources().getColor(R.color.red));
                    mSnackBar.show();
                    errorConexion = false;
                }
            }
        });

    }

    public void loadList() {
        myContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                // Each call makes a new adapter over the same listaCitas and the login cookies.
                // The observer re-runs the empty check whenever the adapter reports a full data
                // change.
                mAdapter = new ListCitasAdapter(listaCitas, myContext, cookies);
                mRecyclerView.setAdapter(mAdapter);

                mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        checkAdapterIsEmpty();
                    }
                });
                // Initial check, since the observer fires only on later changes.
                checkAdapterIsEmpty();
            }
        });
    }

    /**
     * Exactly one of the list and the empty text is visible; mAdapter must already be set, which
     * loadList does before any call.
     */
    private void checkAdapterIsEmpty() {
        if (mAdapter.getItemCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a one-time ShowcaseView on the editButton view, from Honeycomb on, while the stored
     * SHOWCASE_SHARE flag (default true) is set. The flag is cleared only when the target's
     * getPoint returns a point; otherwise it stays set for a later call.
     */
    private void showViewCase() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(myContext);
            Boolean firstTime = sharedPreferences.getBoolean("SHOWCASE_SHARE", true);

            if (firstTime) {
                ViewTarget shareButtonTarget = new ViewTarget(R.id.editButton, myContext);
                if (shareButtonTarget.getPoint() != null) {
                    new ShowcaseView.Builder(myContext)
                            .setTarget(shareButtonTarget)
                            .setContentTitle(myContext.getResources().getString(R.string.share_showcase_title))
                            .setContentText(myContext.getResources().getString(R.string.share_showcase_desc))
                            .hideOnTouchOutside()
                            .setStyle(R.style.CustomShowcaseTheme2)
                            .build();

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("SHOWCASE_SHARE", false);
                    editor.commit();
                }
            }
        }
    }



}
