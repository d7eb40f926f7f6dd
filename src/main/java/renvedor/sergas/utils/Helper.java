/*
 * Logs a health card into the appointment website by replaying the mobile site's page sequence
 * with jsoup, and keeps the resulting session in static state: a cookie map, the logged-in name
 * and a window query string. getCookiesLogin first runs cerrarSession to end any previous session.
 * It then walks the index page, a form post and three expected 302 redirects, optionally a
 * language page, and a skip button. After that it registers the card through two JSF partial-ajax
 * posts, built by buildParamsTarjeta and buildParamsDatosTarjeta from ids that extractJsonOnclick
 * pulls out of onclick handlers, and confirms the result with validarSession. Because the state is
 * static, each login replaces the last one, and isActive, getCookie and getWindowQueryP read
 * whatever the latest login left.
 */
package renvedor.sergas.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import renvedor.sergas.model.Tarjeta;
import renvedor.sergas.model.TipoTarjeta;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Helper {

    /**
     * Passed to every jsoup connection as its timeout, which jsoup reads in milliseconds.
     */
    public static final Integer timeout = Constantes.timeout;
    private static String name;
    /**
     * Session cookies, merged with putAll from nearly every response so later requests carry them
     * all; null means there is no session.
     */
    private static Map<String, String> cookies;
    /**
     * Only stored and read through the accessors below; nothing in this class acts on it.
     */
    public static Boolean doubleBack = false;
    /**
     * Holds "?" plus the query of a form response's URL, and is appended to the later JSF page
     * URLs of the same session.
     */
    private static String windowQueryP;

    /**
     * CSS selectors for menu links; a page showing the logout link (session) is taken as proof of
     * a logged-in session.
     */
    public static final String crearCitas = "a.ui-icon-solicitud-cita";
    public static final String consultaCitas = "a.ui-icon-citas-pendientes";
    private static final String session = "a.ui-icon-cerrar-sesion";
    public static final String EXISTEN_TARJETAS = "existeTarjeta";

    /**
     * Delegates with tarjetaAutomatica set to true.
     */
    public static Map<String, String> login(final Tarjeta tarjeta, final Context context) throws MyException {
        return getCookiesLogin(tarjeta, true, context);
    }

    /**
     * Returns the cookie map on success. Returns null when tarjeta is null or any step answers
     * with a status other than the expected 302 or 200. Throws MyException on any IO error, or
     * when the final session check fails.
     */
    public static Map<String, String> getCookiesLogin(final Tarjeta tarjeta, final Boolean tarjetaAutomatica, Context context) throws MyException {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The language preference defaults to "es"; it picks the radio button to submit and
        // decides whether the language page is visited.
        String idioma = preferences.getString("language", "es");


        // The old session is ended before anything else, and the cookie map is replaced on the
        // next line, so cookies from that session never reach the new login.
        cerrarSession();

        cookies = new HashMap<String, String>(1);
        Map<String, String> parametros = new HashMap<>();
        // Reset only after cerrarSession, which still needs the previous session's query to post
        // its logout.
        windowQueryP = null;

        if (tarjeta != null) {

            Document doc = null;
            String url = "https://cita.sergas.es/citainternet/mobile/index.jsp";
            // Redirects are never followed automatically, so each 302's cookies and Location
            // header can be captured by hand.
            Connection connection = Jsoup.connect(url).timeout(timeout).followRedirects(false).method(Connection.Method.GET);
            Connection.Response rs;
            try {
                rs = connection.execute();
                doc = rs.parse();
                cookies.putAll(rs.cookies());

            } catch (IOException e) {
                throw new MyException("Error llamando via GET a" + url, e);
            }
            parametros.clear();
            // Form fields describing the browser's capabilities, posted to the index page's form.
            parametros.put("cookiesHabilitadas", "true");
            parametros.put("imagenesSoportadas", "data-svg");
            parametros.put("localStorageSoportado", "false");
            parametros.put("preferenciasUsuario", "");
            // The form action is a path, so the host is prefixed; jsoup returns the action of the
            // first form that has one.
            url = "https://cita.sergas.es" + doc.select("form").attr("action");
            Connection request = Jsoup.connect(url).timeout(timeout).cookies(cookies).data(parametros).referrer("https://cita.sergas.es/citainternet/mobile/index.jsp").followRedirects(false).method(Connection.Method.POST);
            try {
                rs = request.execute();
            } catch (IOException e) {
                throw new MyException("Error llamando via GET a" + url, e);
            }

            // Three nested 302s are expected in turn; any other status at any level sets cookies
            // to null and returns without throwing.
            if (HttpURLConnection.HTTP_MOVED_TEMP == rs.statusCode()) {
                cookies.putAll(rs.cookies());

                String location = rs.header("location");
                connection = Jsoup.connect(location).timeout(timeout).cookies(cookies).referrer( url).followRedirects(false).method(Connection.Method.GET);
                try {
                    rs = connection.execute();
                } catch (IOException e) {
                    throw new MyException("Error llamando via GET a" + location, e);
                }

                if (HttpURLConnection.HTTP_MOVED_TEMP == rs.statusCode()) {
                    cookies.putAll(rs.cookies());

                    String location1 = rs.header("location");
                    connection = Jsoup.connect(location1).timeout(timeout).cookies(cookies).referrer(location).followRedirects(false).method(Connection.Method.GET);
                    try {
                        rs = connection.execute();
                    } catch (IOException e) {
                        throw new MyException("Error llamando via GET a" + location1, e);
                    }

                    if (HttpURLConnection.HTTP_MOVED_TEMP == rs.statusCode()) {
                        cookies.putAll(rs.cookies());

                        String location2 = rs.header("location");
                        connection = Jsoup.connect(location2).timeout(timeout).cookies(cookies).referrer("https://cita.sergas.es/citainternet/mobile/index.jsp").followRedirects(false).method(Connection.Method.GET);

                        try {
                            rs = connection.execute();
                            doc = rs.parse();
                        } catch (IOException e) {
                            throw new MyException("Error llamando via GET a" + location2, e);
                        }

                        cookies.putAll(rs.cookies());

                        // The language page is requested only for "es"; for any other language the
                        // form below is read straight from the third redirect's page.
                        if ("es".equals(idioma)) {
                            // The query of the final response URL, with "?" prefixed, is reused on
                            // the language page's URL.
                            windowQueryP = "?" + rs.url().getQuery();

                            parametros.clear();
                            Elements inputs = doc.select("input[type=hidden]");
                            if (!inputs.isEmpty()) {
                                for (Element elem : inputs) {
                                    parametros.put(elem.attr("name"), elem.attr("value"));
                                }
                            }

                            inputs = doc.select("input[type=radio][value=" + idioma + "]");
                            if (!inputs.isEmpty()) {
                                parametros.put(inputs.get(0).attr("name"), inputs.get(0).val());
                            }

                            connection = Jsoup.connect("https://cita.sergas.es/citainternet/mobile/configuracion/asistente/seleccionIdioma.jsf" + windowQueryP).timeout(timeout).cookies(cookies).referrer(location1).followRedirects(false).data(parametros).method(Connection.Method.GET);

                            try {
                                rs = connection.execute();
                                doc = rs.parse();
                            } catch (IOException e) {
                                throw new MyException("Error llamando via GET a" + location2, e);
                            }

                            cookies.putAll(rs.cookies());

                        }

                        // Builds the skip submission from whichever page was loaded last: hidden
                        // inputs, the radio matching idioma, the submit button as both value and
                        // JSF source, and execute @all.
                        parametros.clear();
                        Elements inputs = doc.select("input[type=hidden]");
                        if (!inputs.isEmpty()) {
                            for (Element elem : inputs) {
                                parametros.put(elem.attr("name"), elem.attr("value"));
                            }
                        }

                        inputs = doc.select("input[type=radio][value=" + idioma + "]");
                        if (!inputs.isEmpty()) {
                            parametros.put(inputs.get(0).attr("name"), inputs.get(0).val());
                        }

                        Elements elementos = doc.select("button[type=submit]");

                        if (!elementos.isEmpty()) {
                            // Elements.attr gives the name of the first submit button that has
                            // one, so only one button is ever sent.
                            parametros.put(elementos.attr("name"), elementos.attr("name"));
                            parametros.put("javax.faces.source", elementos.attr("name"));
                        }
                        parametros.put("javax.faces.partial.execute", "@all");
                        parametros.put("javax.faces.partial.ajax", "true");

                        connection = Jsoup.connect(location2).timeout(timeout).cookies(cookies).referrer(location1).data(parametros).followRedirects(false).method(Connection.Method.POST);

                        try {
                            rs = connection.execute();
                        } catch (IOException e) {
                            throw new MyException("Error pulasndo omitir", e);
                        }
                        cookies.putAll(rs.cookies());

                        // Refreshed from this response, since registroUrl and every later JSF URL
                        // depend on it.
                        windowQueryP = "?" + rs.url().getQuery();

                        String registroUrl = "https://cita.sergas.es/citainternet/mobile/configuracion/pacientes/registroPaciente.jsf" + windowQueryP;
                        connection = Jsoup.connect(registroUrl).timeout(timeout).cookies(cookies).referrer(location2).followRedirects(false).method(Connection.Method.GET);


                        try {
                            rs = connection.execute();
                            doc = rs.parse();
                        } catch (IOException e) {
                            throw new MyException("Error recuperando pantalla de tarjetas", e);
                        }

                        cookies.putAll(rs.cookies());
                        parametros.clear();
                        // First card step: selects the card type on the registration page.
                        buildParamsTarjeta(tarjeta, doc, parametros);
                        connection = Jsoup.connect(registroUrl).timeout(timeout).cookies(cookies).referrer(location2).data(parametros).followRedirects(false).method(Connection.Method.POST);

                        Document docTipo;
                        try {
                            rs = connection.execute();
                            // The answer is a JSF partial response; its ViewState update is
                            // carried into the next post.
                            docTipo = rs.parse();

                        } catch (IOException e) {
                            throw new MyException("Error seleccionando tipo de tarjeta", e);
                        }

                        if (rs.statusCode() == HttpURLConnection.HTTP_OK) {
                            parametros.clear();
                            cookies.putAll(rs.cookies());
                            // Field names come from the registration page (doc), while the view
                            // state comes from the type-selection answer (docTipo).
                            buildParamsDatosTarjeta(tarjeta, doc, parametros, docTipo);
                            connection = Jsoup.connect(registroUrl).timeout(timeout).cookies(cookies).referrer(registroUrl).data(parametros).followRedirects(false).method(Connection.Method.POST);
                            try {
                                rs = connection.execute();
                                doc = rs.parse();
                            } catch (IOException e) {
                                throw new MyException("Error pasando datos de tarjeta", e);
                            }

                            if (rs.statusCode() == HttpURLConnection.HTTP_OK) {

                                cookies.putAll(rs.cookies());
                                // A failed check clears the session and throws; the status
                                // mismatches on the other branches only return null.
                                if (!validarSession()) {
                                    cookies = null;
                                    name = null;
                                    throw new MyException("Tarjeta incorrecta");
                                } else {
                                    // The name is stored only after the check succeeds; isActive
                                    // compares callers' names against it.
                                    name = tarjeta.getNombre();
                                }
                            } else {
                                cookies = null;
                            }
                        } else {
                            cookies = null;
                        }
                    } else {
                        cookies = null;
                    }
                } else {
                    cookies = null;
                }
            } else {
                cookies = null;
            }
        } else {
            cookies = null;
        }

        return cookies;
    }

    /**
     * Returns true only when inicio.jsf redirects back to itself and the redirected page shows the
     * logout link. A redirect to index.jsp, or any other outcome, returns false. IO errors become
     * MyException.
     */
    public static boolean validarSession() throws MyException {
        String url = "https://cita.sergas.es/citainternet/mobile/inicio.jsf";
        Connection connection = Jsoup.connect(url).timeout(timeout).cookies(cookies).followRedirects(false).method(Connection.Method.GET);
        Connection.Response rs = null;
        try {
            rs = connection.execute();

            if (rs.header("location").contains("/citainternet/mobile/index.jsp")) {
                return false;
            }

            if (rs.header("location").contains("https://cita.sergas.es/citainternet/mobile/inicio.jsf")) {
                rs = Jsoup.connect(rs.header("location")).timeout(timeout).cookies(cookies).followRedirects(false).method(Connection.Method.GET).execute();

                if (HttpURLConnection.HTTP_OK == rs.statusCode()) {
                    Elements elems = rs.parse().select(session);
                    if (!elems.isEmpty()) {
                        return true;
                    }
                }
            }

        } catch (IOException e) {
            throw new MyException("Error llamada web", e);
        }
        return false;
    }

    /**
     * Ends the current session if there is one. With no cookies, it first fetches inicio.jsf,
     * accepting any status, just to collect fresh cookies. It then follows a 302 back to
     * inicio.jsf and, if the logout link is present, posts that link's JSF ajax call. A 302 to
     * index.jsp then clears cookies and name.
     */
    private static void cerrarSession() throws MyException {

        String url = "https://cita.sergas.es/citainternet/mobile/inicio.jsf";
        Connection connection;
        if (cookies == null || cookies.isEmpty()) {
            connection = Jsoup.connect(url).timeout(timeout).followRedirects(false).ignoreHttpErrors(true).method(Connection.Method.GET);
            Connection.Response rs;
            try {
                rs = connection.execute();
            } catch (IOException e) {
                e.printStackTrace();
                throw new MyException("Error llamando via GET a" + url, e);
            }
            if (cookies == null) {
                cookies = new HashMap<>();
            }
            cookies.putAll(rs.cookies());
        }

        // Unlike the first request, HTTP errors are not ignored here, so a 4xx or 5xx reaches the
        // catch and becomes MyException.
        connection = Jsoup.connect(url).timeout(timeout).followRedirects(false).cookies(cookies).method(Connection.Method.GET);
        Connection.Response rs;
        try {
            rs = connection.execute();
        } catch (IOException e) {
            throw new MyException("Error llamando via GET a" + url, e);
        }

        if (HttpURLConnection.HTTP_MOVED_TEMP == rs.statusCode()) {
            if (cookies == null) {
                cookies = new HashMap<>();
            }

            cookies.putAll(rs.cookies());
            String location = rs.header("location");

            if (StringUtils.isNotBlank(location) && location.contains("https://cita.sergas.es/citainternet/mobile/inicio.jsf")) {
                Document doc;

                connection = Jsoup.connect(location).timeout(timeout).followRedirects(false).cookies(cookies).method(Connection.Method.GET);
                try {
                    rs = connection.execute();
                    doc = rs.parse();
                } catch (IOException e) {
                    throw new MyException("Error llamando via GET a" + url, e);
                }

                if (!doc.select(session).isEmpty()) {

                    Element elem = doc.select(session).first();

                    Map<String, String> data = new HashMap<>(1);
                    data.put("javax.faces.ViewState", doc.select("input[name=javax.faces.ViewState]").val());
                    // The onclick's first brace block is split on commas; entries containing "p:"
                    // give the execute list and those containing "s:" give the source.
                    // substring(3, length-1) drops a three-character prefix and the last
                    // character, so an entry such as s:'frm' gives frm.
                    String[] arr = extractJsonOnclick(elem.attr("onclick")).split(",", -1);
                    String source = null;
                    String ejecuta = null;
                    // The loop stops once both source and ejecuta are found.
                    for (int i = 0; i < arr.length && (source == null || ejecuta == null); i++) {
                        if (arr[i].contains("p:")) {
                            ejecuta = arr[i].substring(3, arr[i].length() - 1);
                        }
                        if (arr[i].contains("s:")) {
                            source = arr[i].substring(3, arr[i].length() - 1);
                        }
                    }

                    data.put("javax.faces.source", source);
                    data.put(source, source);
                    data.put("javax.faces.partial.execute", ejecuta);
                    data.put("javax.faces.partial.ajax", "true");

                    // Uses the window query left by the previous login, which is why this method
                    // runs before getCookiesLogin resets it.
                    location = "https://cita.sergas.es/citainternet/mobile/inicio.jsf" + windowQueryP;
                    // Sends the session's cookies with any the last response set, and the logout's
                    // parameters.
                    connection = Jsoup.connect(location).timeout(timeout).followRedirects(false).cookies(cookies).cookies(rs.cookies()).data(data).method(Connection.Method.POST);
                    try {
                        rs = connection.execute();
                    } catch (IOException e) {
                        throw new MyException("Error llamando via GET a" + url, e);
                    }


                    // Only a 302 to index.jsp counts as logged out; in every other case the
                    // cookies stay, and getCookiesLogin replaces them right after this call
                    // anyway.
                    if (HttpURLConnection.HTTP_MOVED_TEMP == rs.statusCode()) {

                        location = rs.header("location");


                        if (StringUtils.isNotBlank(location) && location.contains("/citainternet/mobile/index.jsp")) {
                            cookies = null;
                            name = null;
                        }

                    }
                }
                else if ("https://cita.sergas.es/citainternet/mobile/index.jsp".equals(rs.header("location"))) {
                    cookies = null;
                    name = null;
                }

            }
        }
    }

    /**
     * Builds the second card post. The register button is the source, with its render target taken
     * from the "u:" entry of its onclick. The ViewState is taken from doc2, the card number field
     * depends on the card type, the cip is added, and the pnlDatos panel is executed. Inputs are
     * found by a substring of their names, and the first match is used.
     */
    private static void buildParamsDatosTarjeta(Tarjeta tarjeta, Document doc, Map<String, String> data, Document doc2) {

        //RENDER
        Elements elementos = doc.select("button[name*=btnRegistrar]");
        if (!elementos.isEmpty()) {
            Element elemento = elementos.first();
            data.put("javax.faces.source", elemento.attr("name"));
            data.put(elemento.attr("name"), elemento.attr("name"));
            String[] arr = extractJsonOnclick(elemento.attr("onclick")).split(",", -1);
            String rendered = null;
            // Stops at the first entry containing "u:"; if none is found, the render value put
            // below is null.
            for (int i = 0; i < arr.length && rendered == null; i++) {
                if (arr[i].contains("u:")) {
                    rendered = arr[i].substring(3, arr[i].length() - 1);
                }
            }

            data.put("javax.faces.partial.render", rendered);
        }


        //Mantener el viewState
            Elements updates = doc2.select("update[id=javax.faces.ViewState]");
            // The caller cleared data beforehand, so this view state from the partial response is
            // the only one sent. No hidden inputs are copied in this step.
            if (!updates.isEmpty()) {
                    for (Element elemento : updates) {
                        data.put(elemento.attr("id"), elemento.text());
                    }
                }


        // Only TARJETA_ANTIGUA sends the nss; any other type, including a null one, sends the sns.
        if (TipoTarjeta.TARJETA_ANTIGUA.equals(tarjeta.getTipo())) {
            Elements activos = doc.select("input[name*=nss_input]");
            if (!activos.isEmpty()) {
                data.put(activos.first().attr("name"), tarjeta.getNss());
            }
        } else {
            Elements activos = doc.select("input[name*=sns_input]");
            if (!activos.isEmpty()) {
                data.put(activos.first().attr("name"), tarjeta.getSns());
            }
        }
        Elements activos = doc.select("input[name*=cip_input]");
        if (!activos.isEmpty()) {
            data.put(activos.first().attr("name"), tarjeta.getCip());
        }

        Elements elementos2 = doc.select("div[id*=pnlDatos]");

        if (!elementos2.isEmpty()) {
            Element elemento2 = elementos2.first();
            data.put("javax.faces.partial.execute", elemento2.id());
        }


        data.put("javax.faces.partial.ajax", "true");

    }

    /**
     * Builds the card-type post from the registration page. It copies every hidden input, then
     * uses the old-card or new-card button's name as its own value, as the JSF source and as the
     * execute target. The render target comes from the "u:" entry of the button's onclick.
     */
    private static void buildParamsTarjeta(Tarjeta tarjeta, Document doc, Map<String, String> data) {

        Elements inputs = doc.select("input[type=hidden]");
        if (!inputs.isEmpty()) {
            for (Element elem : inputs) {
                data.put(elem.attr("name"), elem.attr("value"));
            }
        }

        Elements botones;
        if (TipoTarjeta.TARJETA_ANTIGUA.equals(tarjeta.getTipo())) {
            botones = doc.select("button[name*=TarjetaAntigua]");
        } else {
            botones = doc.select("button[name*=TarjetaNueva]");
        }
        if (!botones.isEmpty()) {
            Element boton = botones.get(0);

            data.put(boton.attr("name"), boton.attr("name"));
            data.put("javax.faces.source", boton.attr("name"));
            data.put("javax.faces.partial.execute", boton.attr("name"));
            String[] arr = extractJsonOnclick(boton.attr("onclick")).split(",", -1);
            String rendered = null;
            for (int i = 0; i < arr.length && rendered == null; i++) {
                if (arr[i].contains("u:")) {
                    rendered = arr[i].substring(3, arr[i].length() - 1);
                }
            }
            data.put("javax.faces.partial.render", rendered);
        }
        // Set even when no matching button was found.
        data.put("javax.faces.partial.ajax", "true");
    }

    /**
     * Returns the first top-level brace block of line, braces included, or null when no block
     * closes. For example, "ab({s:'x'});return false;" gives "{s:'x'}". Only '{' is ever pushed
     * onto the stack, so it works as a nesting counter, and inner blocks stay inside the outer
     * one.
     */
    public static String extractJsonOnclick(String line) {

        List<Character> stack = new ArrayList<>();
        List<String> parts = new ArrayList<>();

        char[] chars = line.toCharArray();

        String json = "";
        for (char c : chars) {

            //Si no hay llaves abiertas y empieza la apertura
            if (stack.isEmpty() && c == '{') {
                stack.add(c);
                json += c;
            } else if (!stack.isEmpty()) {
                json += c;
                if (stack.get(stack.size() - 1).equals('{') && c == '}') {
                    stack.remove(stack.size() - 1);
                    if (stack.isEmpty()) {
                        parts.add(json);
                        json = "";
                    }
                } else if (c == '{' || c == '}') {
                    stack.add(c);
                }
            } else if (json.length() > 0 && stack.isEmpty()) {
                parts.add(json);
                json = "";
            }
        }

        // Only the first complete block is returned, even when line holds several.
        return parts.isEmpty() ? null : parts.get(0);
    }

    /**
     * Same as login above, but the caller chooses tarjetaAutomatica.
     */
    public static Map<String, String> login(final Tarjeta tarjeta, final Boolean tarjetaAutomatica, Context context) throws MyException {
        return getCookiesLogin(tarjeta, tarjetaAutomatica, context);
    }

    /**
     * Returns the shared static map itself, so changes a caller makes reach every later request.
     */
    public static Map<String, String> getCookie() {
        return cookies;
    }

    public static String getName() {
        return name;
    }


     /**
      * False unless a session exists and the stored name equals nombre; a 302 from the appointment
      * page counts as expired, as does any IO error.
      */
     public static Boolean isActive(String nombre, String id) {
        // Names are compared case-sensitively; a null nombre never matches, because
        // name.equals(null) is false.
        if (cookies == null || name == null || !name.equals(nombre)) {
            return false;
        }
        try {
            Connection.Response res = Jsoup.connect("https://cita.sergas.es//citainternet/mobile/citas/solicitud/seleccionCategoriaProfesional.jsf" + windowQueryP).cookies(cookies).timeout(Constantes.timeout).followRedirects(false).method(Connection.Method.GET).execute();
            if (res == null || res.url() == null || HttpURLConnection.HTTP_MOVED_TEMP == res.statusCode()) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static void doubleBack(Boolean doubleBack) {
        Helper.doubleBack = doubleBack;
    }

    public static Boolean isDoubleBack() {
        return doubleBack;
    }

    /**
     * A null KeyStore makes the factory use the platform's default trust anchors. The socket
     * factory is set process-wide as the default for HttpsURLConnection. On failure, only the
     * message text is kept in MyException, not the cause.
     */
    public static void setTrustAllCerts() throws MyException {
        // Install the platform's default trust managers
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, tmf.getTrustManagers(), new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            throw new MyException("Error con los certificados: " + e.getMessage());
        }
    }

    public static String getWindowQueryP() {
        return windowQueryP;
    }
}
