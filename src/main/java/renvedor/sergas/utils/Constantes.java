/*
 * Gathers the app's shared constants as static finals: absolute page addresses on one host, two
 * language codes, the log tag, the database name, a timeout value, and the base address and paths
 * of the mobile appointment service. Each RUTA_ path starts with a slash and has no host, so
 * BASE_URL + RUTA_INDEX forms a complete address.
 */
package renvedor.sergas.utils;

public class Constantes {

	public static final String NO_DISPONIBLE = "https://extranet.sergas.es/cita/NOSERVICIOPROFESIONAL.ASP";
	public static final String FECHA_PAGE = "https://extranet.sergas.es/cita/seleccionFechaCita.asp";
	public static final String ERROR_PAGE = "https://extranet.sergas.es/cita/operacionNoValida.asp";
	public static final String CENTRO_PAGE = "https://extranet.sergas.es/cita/SELECCIONCENTROMIXTA.ASP";
	public static final String YA_TIENE_CITA = "https://extranet.sergas.es/cita/yaTieneCita.asp";
	public static final String BACK_TIPO_CITA_PAGE = "https://extranet.sergas.es/cita/capturarVariablesSesion.asp";
	public static final String GO_BACK = "https://extranet.sergas.es/cita/seleccionOperacion.asp";

	public static final String CASTELLANO = "es";
	public static final String GALLEGO = "ga";

	/**
	 * Log tag used by TarjetaDAO when it logs save and edit errors.
	 */
	public static final String TAG = "Sergas";
	/**
	 * The database file, opened by TarjetaDAO and copied by the backup agent.
	 */
	public static final String DB_NAME = "DBTarjetas";
	public static final Integer timeout = 10000;
	
	/**
	 * Has no trailing slash, matching the leading slash of every RUTA_ path so joining them yields
	 * exactly one slash.
	 */
	public static final String BASE_URL = "https://cita.sergas.es";
	public static final String RUTA_INDEX = "/citainternet/mobile/index.jsp";
	public static final String RUTA_DETECCION_DISP = "/citainternet/mobile/inicio/deteccionDispositivo.jsp";
	public static final String RUTA_REGISTRO_PAC = "/citainternet/mobile/configuracion/pacientes/registroPaciente.jsf";
	public static final String RUTA_INICIO_JSF = "/citainternet/mobile/inicio.jsf";
	public static final String RUTA_SELECCION_CENTRO = "/citainternet/mobile/citas/solicitud/seleccionCentro.jsf";
	public static final String RUTA_TIPO_CITAS = "/citainternet/mobile/citas/solicitud/seleccionCategoriaProfesional.jsf";
	public static final String RUTA_SELECCION_HUECO = "/citainternet/mobile/citas/solicitud/seleccionHueco.jsf";
	public static final String RUTA_SELECCION_FECHA = "/citainternet/mobile/citas/solicitud/seleccionFecha.jsf";

}
