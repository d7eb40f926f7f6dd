package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the appointment server at https://cita.sergas.es, written from the app's callers
 * (utils/Helper and the screens that post to its JSF pages). It serves HTTPS on 127.0.0.1:443 with
 * the key pair the build makes (target/keys/server.jks); stubs/hosts points the name here. Every
 * answer is made from datos.json and the session: cookie JSESSIONID, a window id, and a ViewState
 * token that each POST must carry and renews.
 */
public class ServidorCitas {

    static final String MOBILE = "/citainternet/mobile/";
    private static final String BASE = "https://cita.sergas.es";
    private static final String VIEW_STATE = "javax.faces.ViewState";
    private static final String IDIOMA = "configuracion/asistente/seleccionIdioma.jsf";
    private static final String REGISTRO = "configuracion/pacientes/registroPaciente.jsf";
    private static final String LISTADO = "citas/gestion/listadoCitasPendientes.jsf";
    private static final String EDICION = "citas/gestion/edicionCita.jsf";
    private static final String CATEGORIAS = "citas/solicitud/seleccionCategoriaProfesional.jsf";
    private static final String PRESTACIONES = "citas/solicitud/seleccionPrestacion.jsf";
    private static final String CENTROS = "citas/solicitud/seleccionCentro.jsf";
    private static final String FECHAS = "citas/solicitud/seleccionFecha.jsf";
    private static final String HUECOS = "citas/solicitud/seleccionHueco.jsf";
    private static final String CONFIRMACION = "citas/solicitud/confirmacionCita.jsf";
    private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    public final Datos datos;
    /** How many requests it has answered. */
    public int peticiones;
    private final HttpsServer servidor;
    private final Map<String, Sesion> sesiones = new HashMap<>();
    private final Random azar = new Random();

    static class Sesion {
        String ventana;
        String viewState;
        boolean dispositivo;
        boolean idiomaElegido;
        String idioma = "es";
        Boolean antigua;
        Datos.Paciente paciente;
        Datos.Cita seleccionada;
        Datos.Categoria categoria;
        Datos.Prestacion prestacion;
        String centro;
        LocalDate dia;
        List<Datos.Hueco> huecos = new ArrayList<>();
        Datos.Hueco hueco;
        boolean telefonica;
    }

    /** Starts the stand-in on a fresh copy of stubs/server/datos.json. */
    public static ServidorCitas arrancar() throws Exception {
        return new ServidorCitas(Datos.leer(Paths.get("stubs/server/datos.json")));
    }

    private ServidorCitas(Datos datos) throws Exception {
        this.datos = datos;
        char[] clave = "standin".toCharArray();
        KeyStore almacen = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("target/keys/server.jks")) {
            almacen.load(in, clave);
        }
        KeyManagerFactory claves = KeyManagerFactory.getInstance("SunX509");
        claves.init(almacen, clave);
        // The first provider's TLS: under Robolectric that is Conscrypt, as for the app, since
        // SunJSSE's engine can't start once Conscrypt serves the EC parameters.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(claves.getKeyManagers(), null, null);
        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    public void parar() {
        servidor.stop(0);
    }

    private void atender(HttpExchange ex) throws IOException {
        peticiones++;
        try {
            boolean post = "POST".equals(ex.getRequestMethod());
            Map<String, String> p = parametros(ex.getRequestURI().getRawQuery());
            if (post) {
                p.putAll(parametros(new String(leer(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String pagina = ex.getRequestURI().getPath().replaceAll("/+", "/").replace(MOBILE, "");
            Sesion s = sesiones.get(cookie(ex));
            boolean nueva = s == null;
            if (nueva) {
                String id = Long.toHexString(azar.nextLong());
                s = new Sesion();
                s.viewState = ficha();
                sesiones.put(id, s);
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/citainternet; Secure; HttpOnly");
            }
            if (pagina.equals("index.jsp")) {
                html(ex, "<!DOCTYPE html><html><body><form method=\"post\" action=\"" + MOBILE + "inicio/deteccionDispositivo.jsp\">"
                        + oculto("cookiesHabilitadas", "") + oculto("imagenesSoportadas", "") + oculto("localStorageSoportado", "")
                        + oculto("preferenciasUsuario", "") + "</form></body></html>");
            } else if (post && pagina.equals("inicio/deteccionDispositivo.jsp")) {
                s.dispositivo = true;
                s.ventana = String.valueOf(1000 + azar.nextInt(9000));
                redirigir(ex, "inicio.jsf");
            } else if (!pagina.endsWith(".jsf")) {
                enviar(ex, 404, "text/plain", "No encontrado");
            } else if (nueva || !s.dispositivo) {
                // An unknown session starts again at the index page.
                redirigir(ex, "index.jsp");
            } else if (pagina.startsWith("citas/") && s.paciente == null) {
                redirigir(ex, "index.jsp");
            } else if (post && !s.viewState.equals(p.get(VIEW_STATE))) {
                enviar(ex, 500, "text/plain", "ViewState caducado");
            } else if (post && pagina.equals("inicio.jsf")) {
                // The close-session link: the session loses its patient.
                s.paciente = null;
                redirigir(ex, "index.jsp");
            } else if (post) {
                s.viewState = ficha();
                enviar(ex, 200, "text/xml;charset=UTF-8", parcial(s, enviado(s, pagina, p)));
            } else if (pagina.equals("inicio.jsf")) {
                inicio(ex, s, p);
            } else {
                String cuerpo = pagina(s, pagina, p);
                if (cuerpo == null) {
                    enviar(ex, 404, "text/plain", "No encontrado");
                } else {
                    html(ex, "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>"
                            + "<form id=\"frm\" name=\"frm\" method=\"post\" action=\"" + MOBILE + pagina + "?windowId=" + s.ventana + "\">"
                            + oculto("frm", "frm") + oculto("frm_SUBMIT", "1") + cuerpo
                            + "<input type=\"hidden\" name=\"" + VIEW_STATE + "\" id=\"" + VIEW_STATE + "\" value=\"" + s.viewState + "\">"
                            + "</form></body></html>");
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            enviar(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void inicio(HttpExchange ex, Sesion s, Map<String, String> p) throws IOException {
        String ventana = "?windowId=" + s.ventana;
        if (p.get("windowId") == null) {
            redirigir(ex, "inicio.jsf" + ventana);
        } else if (!s.idiomaElegido) {
            redirigir(ex, IDIOMA + ventana);
        } else if (s.paciente == null) {
            redirigir(ex, REGISTRO + ventana);
        } else {
            html(ex, "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body><form id=\"frm\">"
                    + (datos.aviso == null ? "" : "<div id=\"texto-covid19\">" + escapar(datos.aviso) + "</div>")
                    + "<a class=\"ui-icon-solicitud-cita\" href=\"" + MOBILE + "citas/solicitud/seleccionCategoriaProfesional.jsf" + ventana + "\">"
                    + "Pedir cita" + "</a>"
                    + "<a class=\"ui-icon-citas-pendientes\" href=\"" + MOBILE + "citas/gestion/listadoCitasPendientes.jsf" + ventana + "\">"
                    + texto(s, "Citas pendientes", "Citas pendentes") + "</a>"
                    // The close-session link also names what it executes (p:), which the logout posts.
                    + "<a id=\"frm:btnCerrar\" href=\"#\" class=\"ui-icon-cerrar-sesion\" onclick=\"PrimeFaces.ab({f:'frm',s:'frm:btnCerrar',"
                    + "p:'frm:btnCerrar',u:'frm',g:false});return false;\">" + texto(s, "Cerrar sesión", "Pechar sesión") + "</a>"
                    + "<input type=\"hidden\" name=\"" + VIEW_STATE + "\" id=\"" + VIEW_STATE + "\" value=\"" + s.viewState + "\">"
                    + "</form></body></html>");
        }
    }

    /** The body of a page's form, or null when there is no such page. */
    private String pagina(Sesion s, String pagina, Map<String, String> p) {
        if (pagina.equals(IDIOMA)) {
            elegirIdioma(s, p);
            return "<input type=\"radio\" name=\"frm:idioma\" value=\"es\"" + (s.idioma.equals("es") ? " checked=\"checked\"" : "") + ">Castellano"
                    + "<input type=\"radio\" name=\"frm:idioma\" value=\"ga\"" + (s.idioma.equals("ga") ? " checked=\"checked\"" : "") + ">Galego"
                    + boton("submit", "frm:btnOmitir", "frm", "", "Omitir");
        }
        if (pagina.equals(REGISTRO)) {
            return boton("button", "frm:btnTarjetaAntigua", "frm:pnlDatos", "", texto(s, "Tarjeta antigua", "Tarxeta antiga"))
                    + boton("button", "frm:btnTarjetaNueva", "frm:pnlDatos", "", texto(s, "Tarjeta nueva", "Tarxeta nova"))
                    + "<div id=\"frm:pnlDatos\">" + datosTarjeta(s) + "</div><div id=\"frm:pnlMensajes\"></div>";
        }
        if (pagina.equals(LISTADO)) {
            List<Datos.Cita> citas = new ArrayList<>(s.paciente.citas);
            citas.sort(Comparator.comparing(cita -> cita.fecha + cita.hora));
            StringBuilder enlaces = new StringBuilder();
            for (Datos.Cita cita : citas) {
                enlaces.append(enlace("frm:cita" + cita.id, "frm", "",
                        escapar(dia(cita.fecha) + " " + cita.hora + " - " + datos.prestacion(cita.prestacion).nombre)));
            }
            return "<div class=\"citas-pendientes\"><div>" + enlaces + "</div></div>";
        }
        if (pagina.equals(EDICION)) {
            return s.seleccionada == null ? "" : detalleCita(s, s.seleccionada);
        }
        if (pagina.equals(CATEGORIAS)) {
            StringBuilder enlaces = new StringBuilder();
            for (int i = 0; i < datos.categorias.size(); i++) {
                enlaces.append(enlace("frm:cat" + i, "frm", "", escapar(datos.categorias.get(i).nombre)));
            }
            return "<div class=\"lista-categorias\">" + enlaces + "</div>";
        }
        if (pagina.equals(PRESTACIONES)) {
            StringBuilder enlaces = new StringBuilder();
            List<Datos.Prestacion> prestaciones = prestaciones(s);
            for (int i = 0; i < prestaciones.size(); i++) {
                enlaces.append(enlace("frm:prest" + i, "frm", "", "<h2>" + escapar(prestaciones.get(i).nombre) + "</h2>"));
            }
            return "<div class=\"lista-prestaciones\">" + enlaces + "</div>";
        }
        if (pagina.equals(CENTROS)) {
            StringBuilder enlaces = new StringBuilder();
            List<Datos.Centro> centros = centros(s);
            for (int i = 0; i < centros.size(); i++) {
                enlaces.append(enlace("frm:centro" + i, "frm", "value=\"" + centros.get(i).codigo + "\"",
                        "<h2>" + escapar(centros.get(i).nombre) + "</h2>"));
            }
            return "<div class=\"lista-centros\">" + enlaces + "</div>";
        }
        if (pagina.equals(FECHAS)) {
            Set<String> dias = new LinkedHashSet<>();
            for (Datos.Hueco hueco : s.prestacion == null ? new ArrayList<Datos.Hueco>() : datos.huecos(s.prestacion, s.centro, null)) {
                dias.add("\"" + hueco.dia.toString().replace('-', '/') + "\"");
            }
            return "<script type=\"text/javascript\">var fechasConHuecosLibres = [" + String.join(",", dias) + "];</script>"
                    + "<div id=\"frm:dtpFecha\"><input type=\"text\" name=\"frm:dtpFecha_input\" id=\"frm:dtpFecha_input\"></div>"
                    + "<script id=\"frm:dtpFecha_s\" type=\"text/javascript\">PrimeFaces.cw('Calendar','widget_frm_dtpFecha',"
                    + "{f:'frm',s:'frm:dtpFecha',u:'frm:pnlDetalleFecha',g:false});</script>"
                    + "<div id=\"frm:pnlDetalleFecha\"></div>" + boton("submit", "frm:btnSiguiente", "frm", "", texto(s, "Siguiente", "Seguinte"));
        }
        if (pagina.equals(HUECOS)) {
            s.huecos = s.prestacion == null || s.dia == null ? new ArrayList<Datos.Hueco>() : datos.huecos(s.prestacion, s.centro, s.dia);
            StringBuilder enlaces = new StringBuilder();
            for (int i = 0; i < s.huecos.size(); i++) {
                enlaces.append("<li>").append(enlace("frm:hueco" + i, "frm", "", "<h2>" + s.huecos.get(i).hora + "</h2><p>"
                        + escapar(s.huecos.get(i).profesional.nombre) + "</p>")).append("</li>");
            }
            return "<div class=\"lista-huecos\"><div><ul>" + enlaces + "</ul></div></div>";
        }
        if (pagina.equals(CONFIRMACION)) {
            return s.hueco == null ? "" : confirmacion(s, s.hueco);
        }
        return null;
    }

    private String confirmacion(Sesion s, Datos.Hueco hueco) {
        String ajeno = hueco.profesional.id.equals(s.paciente.medico) ? "" : " class=\"profesionalNoAsignado\"";
        return "<span id=\"frm:paciente\">" + escapar(s.paciente.nombre) + "</span>"
                + "<span id=\"frm:categoriaCita\">" + escapar(s.prestacion.nombre) + "</span>"
                + "<span id=\"frm:fechaCita\">" + hueco.dia.format(DIA) + " " + hueco.hora + "</span>"
                + "<span id=\"frm:profesionalCita\"" + ajeno + ">" + escapar(hueco.profesional.nombre) + "</span>"
                + "<span id=\"frm:centroCita\">" + escapar(datos.centro(hueco.profesional.centro).nombre) + "</span>"
                + (!s.prestacion.telefonica ? "" : "<div class=\"ui-checkbox\" id=\"frm:chkTelefonica\"><input type=\"checkbox\""
                + " id=\"frm:chkTelefonica_input\" name=\"frm:chkTelefonica_input\"" + (s.telefonica ? " checked=\"checked\"" : "")
                + " onchange=\"" + ajax("frm:chkTelefonica_input", "frm:pnlConfirmacion") + "\">" + "Telefónica" + "</div>")
                + "<div class=\"ui-content\">" + boton("submit", "frm:btnAceptar", "frm:pnlConfirmacion", "class=\"ui-icon-aceptar\"", "Aceptar")
                + "</div><div id=\"frm:pnlConfirmacion\"></div><div id=\"frm:pnlDialogos\"></div>";
    }

    private List<Datos.Prestacion> prestaciones(Sesion s) {
        List<Datos.Prestacion> prestaciones = new ArrayList<>();
        for (Datos.Prestacion prestacion : datos.prestaciones) {
            if (s.categoria != null && s.categoria.id.equals(prestacion.categoria)) {
                prestaciones.add(prestacion);
            }
        }
        return prestaciones;
    }

    /** The centres where the session's service has a free time. */
    private List<Datos.Centro> centros(Sesion s) {
        Set<String> conHueco = new HashSet<>();
        for (Datos.Hueco hueco : s.prestacion == null ? new ArrayList<Datos.Hueco>() : datos.huecos(s.prestacion, null, null)) {
            conHueco.add(hueco.profesional.centro);
        }
        List<Datos.Centro> centros = new ArrayList<>();
        for (Datos.Centro centro : datos.centros) {
            if (conHueco.contains(centro.codigo)) {
                centros.add(centro);
            }
        }
        return centros;
    }

    /** The index that follows the prefix in a control's id, or -1. */
    private static int indice(String fuente, String prefijo) {
        return fuente.startsWith(prefijo) ? Integer.parseInt(fuente.substring(prefijo.length())) : -1;
    }

    private String detalleCita(Sesion s, Datos.Cita cita) {
        Datos.Profesional profesional = datos.profesional(cita.profesional);
        return "<div class=\"visualizacion\"><div><h3>" + escapar(datos.prestacion(cita.prestacion).nombre) + "</h3></div></div>"
                + "<span id=\"frm:paciente\">" + escapar(s.paciente.nombre) + "</span>"
                + "<span id=\"frm:centroCita\">" + escapar(datos.centro(profesional.centro).nombre) + "</span>"
                + "<span id=\"frm:fechaCita\">" + dia(cita.fecha) + " " + cita.hora + "</span>"
                + "<span id=\"frm:profesionalCita\">" + escapar(profesional.nombre) + "</span>"
                + (cita.nota == null ? "" : "<label for=\"frm:msgAtencion\">" + escapar(cita.nota) + "</label>")
                + "<div class=\"imprimible\"><div><span class=\"fuenteGrandeNegrita\">" + dia(cita.fecha) + "</span>"
                + "<span class=\"fuenteGrandeNegrita\">" + cita.hora + "</span><span class=\"fuenteGrandeNegrita\">"
                + (cita.telefonica ? "Telefónica" : "Presencial") + "</span></div></div>"
                + "<div class=\"ui-content\">" + boton("submit", "frm:btnAnular", "frm:pnlMensajes", "class=\"ui-button-right\"", "Anular")
                + "</div><div id=\"frm:pnlMensajes\"></div>";
    }

    private static String dia(String fecha) {
        return LocalDate.parse(fecha).format(DIA);
    }

    private String datosTarjeta(Sesion s) {
        return "<input type=\"text\" name=\"frm:cip_input\" id=\"frm:cip_input\">"
                + "<input type=\"text\" name=\"frm:nss_input\" id=\"frm:nss_input\">"
                + "<input type=\"text\" name=\"frm:sns_input\" id=\"frm:sns_input\">"
                + boton("button", "frm:btnRegistrar", "frm:pnlDatos frm:pnlMensajes", "", texto(s, "Registrar", "Rexistrar"));
    }

    /** What a POST changes in the session, as the ids and contents of the partial answer. */
    private String[] enviado(Sesion s, String pagina, Map<String, String> p) {
        String fuente = String.valueOf(p.get("javax.faces.source"));
        if (pagina.equals(IDIOMA)) {
            elegirIdioma(s, p);
            s.idiomaElegido = true;
        } else if (pagina.equals(REGISTRO) && (fuente.contains("TarjetaAntigua") || fuente.contains("TarjetaNueva"))) {
            s.antigua = fuente.contains("TarjetaAntigua");
            return new String[]{"frm:pnlDatos", datosTarjeta(s)};
        } else if (pagina.equals(REGISTRO) && fuente.contains("btnRegistrar")) {
            s.paciente = s.antigua == null ? null
                    : datos.paciente(s.antigua, valor(p, "cip_input"), valor(p, s.antigua ? "nss_input" : "sns_input"));
            return new String[]{"frm:pnlMensajes", s.paciente != null ? ""
                    : "<div><h4>" + texto(s, "Los datos de la tarjeta no son correctos", "Os datos da tarxeta non son correctos") + "</h4></div>"};
        } else if (pagina.equals(LISTADO)) {
            s.seleccionada = null;
            for (Datos.Cita cita : s.paciente.citas) {
                if (fuente.equals("frm:cita" + cita.id)) {
                    s.seleccionada = cita;
                }
            }
        } else if (pagina.equals(CATEGORIAS) && indice(fuente, "frm:cat") >= 0) {
            s.categoria = datos.categorias.get(indice(fuente, "frm:cat"));
        } else if (pagina.equals(PRESTACIONES) && indice(fuente, "frm:prest") >= 0) {
            s.prestacion = prestaciones(s).get(indice(fuente, "frm:prest"));
            if (centros(s).isEmpty()) {
                return new String[]{"frm:pnlDialogos", "<div><h4>" + escapar(texto(s, "No hay citas libres para ", "Non hai citas libres para ")
                        + s.prestacion.nombre) + "</h4></div>"};
            }
        } else if (pagina.equals(CENTROS) && indice(fuente, "frm:centro") >= 0) {
            s.centro = centros(s).get(indice(fuente, "frm:centro")).codigo;
        } else if (pagina.equals(FECHAS)) {
            LocalDate dia = LocalDate.parse(valor(p, "dtpFecha_input"), DateTimeFormatter.ofPattern("ddMMyyyy"));
            if ("dateSelect".equals(p.get("javax.faces.behavior.event"))) {
                List<Datos.Hueco> huecos = datos.huecos(s.prestacion, s.centro, dia);
                if (!huecos.isEmpty()) {
                    return new String[]{"frm:pnlDetalleFecha", "<div><p>" + texto(s, "El día ", "O día ") + "<b>" + dia.format(DIA) + "</b> "
                            + texto(s, "hay citas de ", "hai citas de ") + "<b>" + huecos.get(0).hora + "</b> a "
                            + "<b>" + huecos.get(huecos.size() - 1).hora + "</b></p></div>"};
                }
            } else if (fuente.equals("frm:btnSiguiente")) {
                s.dia = dia;
            }
        } else if (pagina.equals(HUECOS) && indice(fuente, "frm:hueco") >= 0) {
            s.hueco = s.huecos.get(indice(fuente, "frm:hueco"));
            s.telefonica = false;
        } else if (pagina.equals(CONFIRMACION) && s.hueco != null) {
            s.telefonica = s.prestacion.telefonica && "on".equals(valor(p, "chkTelefonica_input"));
            if (fuente.equals("frm:btnAceptar")) {
                if (datos.ocupada(s.hueco.profesional.id, s.hueco.dia, s.hueco.hora)) {
                    return new String[]{"frm:pnlDialogos", "<div><h4>" + texto(s, "La hora elegida ya no está libre, elija otra",
                            "A hora elixida xa non está libre, elixa outra") + "</h4></div>"};
                }
                datos.reservar(s.paciente, s.prestacion, s.hueco, s.telefonica);
                String reservada = s.hueco.dia.format(DIA) + " " + s.hueco.hora;
                s.hueco = null;
                return new String[]{"frm:pnlConfirmacion", "<div><h4>" + "Cita reservada: " + reservada + "</h4></div>"};
            }
        } else if (pagina.equals(EDICION) && fuente.equals("frm:btnAnular") && s.seleccionada != null) {
            s.paciente.citas.remove(s.seleccionada);
            s.seleccionada = null;
            return new String[]{"frm:pnlMensajes", "<div><h4>" + "Cita anulada" + "</h4></div>"};
        }
        return new String[0];
    }

    private static void elegirIdioma(Sesion s, Map<String, String> p) {
        if (p.get("frm:idioma") != null) {
            s.idioma = p.get("frm:idioma");
        }
    }

    // Pieces of the pages

    private static String texto(Sesion s, String castellano, String gallego) {
        return "ga".equals(s.idioma) ? gallego : castellano;
    }

    /** The onclick of a PrimeFaces ajax control; source and render sit inside the braces. */
    static String ajax(String fuente, String render) {
        return "PrimeFaces.ab({f:'frm',s:'" + fuente + "',u:'" + render + "',g:false});return false;";
    }

    static String boton(String tipo, String id, String render, String atributos, String texto) {
        return "<button type=\"" + tipo + "\" id=\"" + id + "\" name=\"" + id + "\" " + atributos
                + " onclick=\"" + ajax(id, render) + "\">" + escapar(texto) + "</button>";
    }

    static String enlace(String id, String render, String atributos, String contenido) {
        return "<a id=\"" + id + "\" href=\"#\" " + atributos + " onclick=\"" + ajax(id, render) + "\">" + contenido + "</a>";
    }

    private static String oculto(String nombre, String valor) {
        return "<input type=\"hidden\" name=\"" + nombre + "\" value=\"" + valor + "\">";
    }

    static String escapar(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A partial answer: each update's HTML as escaped text, then the session's new ViewState. */
    private static String parcial(Sesion s, String[] cambios) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><partial-response><changes>");
        for (int i = 0; i < cambios.length; i += 2) {
            xml.append("<update id=\"").append(cambios[i]).append("\">").append(escapar(cambios[i + 1])).append("</update>");
        }
        return xml.append("<update id=\"" + VIEW_STATE + "\">").append(s.viewState).append("</update></changes></partial-response>").toString();
    }

    // HTTP

    private String ficha() {
        return Long.toHexString(azar.nextLong()) + ":" + Long.toHexString(azar.nextLong());
    }

    /** The value of the first parameter whose name contains the given piece, as the app names them. */
    private static String valor(Map<String, String> p, String pieza) {
        for (Map.Entry<String, String> entrada : p.entrySet()) {
            if (entrada.getKey().contains(pieza)) {
                return entrada.getValue();
            }
        }
        return null;
    }

    private static String cookie(HttpExchange ex) {
        String cabecera = ex.getRequestHeaders().getFirst("Cookie");
        if (cabecera != null) {
            for (String parte : cabecera.split(";")) {
                String[] nombreValor = parte.trim().split("=", 2);
                if (nombreValor.length == 2 && nombreValor[0].equals("JSESSIONID")) {
                    return nombreValor[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> parametros(String codificados) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (codificados != null && !codificados.isEmpty()) {
            for (String par : codificados.split("&")) {
                String[] nombreValor = par.split("=", 2);
                p.put(URLDecoder.decode(nombreValor[0], "UTF-8"), nombreValor.length > 1 ? URLDecoder.decode(nombreValor[1], "UTF-8") : "");
            }
        }
        return p;
    }

    private static byte[] leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] trozo = new byte[4096];
        for (int n; (n = in.read(trozo)) > 0; ) {
            out.write(trozo, 0, n);
        }
        return out.toByteArray();
    }

    private static void redirigir(HttpExchange ex, String pagina) throws IOException {
        ex.getResponseHeaders().add("Location", BASE + MOBILE + pagina);
        ex.sendResponseHeaders(302, -1);
    }

    private static void html(HttpExchange ex, String html) throws IOException {
        enviar(ex, 200, "text/html;charset=UTF-8", html);
    }

    private static void enviar(HttpExchange ex, int estado, String tipo, String cuerpo) throws IOException {
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", tipo);
        ex.sendResponseHeaders(estado, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
