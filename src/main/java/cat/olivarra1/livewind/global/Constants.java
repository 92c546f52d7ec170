package cat.olivarra1.livewind.global;

import android.content.Context;
import android.content.res.Resources;

import cat.olivarra1.livewind.R;

import java.util.Calendar;

/**
 * Clase que contiene constantes
 * y métodos estáticos globales
 * */
public class Constants {
	/** Nombre Fichero SharedPreferences */
	public static final String PREFS_NAME = "PreferenciasCataviento";
	/** # mili estables en los que se actualizan las estaciones */
	public static final int REFRESH_RATE_MILISEC = 2*60*1000;
	/** Número de días de validez máxima de los datos que se muestran */
	public static final int REMEMBER_UPDATE_DAYS = 7;
	/** Cantidad mínima de datos a mostrar el intento de mostrar las estaciones */
	public static final int MIN_DATA_SIZE = 3;
	/** Dominio del server */
	public static final String SERVER_HOST="data.stations.example";
	/** IP del servidor */
	public static final String SERVER_IP="203.0.113.7";
	/** Estaciones que se muestran por defecto */
	public static final String DEFAULT_FAV = "cnle;cnpa;cmv;cng;cms;cmt";
	
	/**
	 * Constructor protected para evitar instanciación de la clase Constants
	 */
	protected Constants() {
	}
	
	
	/**
	 * Devuelve un String del tiempo proporcionado
	 * 
	 * @param time EL tiempo que se convertirá a string
	 * 
	 * @return Devuelve un String con el formato HH:mm del tiempo proporcionado
	 * */
	public static String timeToString(int time) {
		int min = time % 60;
		int hour = time / 60;
		return to2Digits(hour) + ":" + to2Digits(min);
	}
	
	/**
	 * Devuelve la hora actual en minutos pasados medianoche
	 * 
	 * @return Devuelve la hora actual (min desde medianoche)
	 * */
	public static int getTime() {
		Calendar c = Calendar.getInstance();
		int min = c.get(Calendar.MINUTE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		return min + 60 * hour;
	}
	
	/**
	 * Devuelve un string de 2 dígitos donde si <10 empieza por 0<br/>
	 * Es decir, para 0-9 -> 00-09 y para el resto los deja iguales.
	 * 
	 * @param n El número que convertir a 2 dígitos
	 * 
	 * @return Devuelve un String con el número de 2 dígitos en x0 o xx
	 * */
	public static String to2Digits(int n) {
		return n < 10 ? "0" + n : "" + n;
	}
	
	/**
	 * Devuelve el número de píxeles correspondiente a los dpi proporcionados
	 * según la resolución del dispositivo
	 * 
	 * @param dpi Los dpi a convertir en pixeles
	 * @param context Un objeto activity que permita leer las propiedades de la pantalla
	 * al cual se le aplicará en número
	 * @return Los píxeles que representen esos dpi en la pantalla del dispositivo
	 */
	public static int dpiToPix(int dpi, Context context) {
		return dpiToPix(dpi, context, 1);
	}
	
	/**
	 * Devuelve el número de píxeles correspondiente a los dpi proporcionados
	 * según la resolución del dispositivo, o si el número de píxeles es menor
	 * que el valor proporcionado, entonces devuelve ese valor mínimo
	 * @param dpi Los dpi a convertir en píxeles
	 * @param context Un objeto activity que permita leer las propiedades de la pantalla
	 * al cual se le aplicará en número
	 * @param min El valor mínimo que se devolverá
	 * @return Los píxeles que representen esos dpi en la pantalla del dispositivo
	 */
	public static int dpiToPix(int dpi, Context context, int min) {
		Resources r = context.getResources();
		float px = dpi * r.getDisplayMetrics().density;
		int ret = (int) px; 
		if (ret == 0) ret = min;
		return Math.max(min, ret);
	}
	
	/**
	 * Devuelve el nombre del día de la semana en el idioma del contexto proporcionado
	 * según el código de Calendar proporcionado.<br/>
	 * Por ejemplo, 1 -> Sunday / Domingo
	 */
	public static String getDayName(int i, Context context) {
		String diaSemana;
		switch (i) {
			case Calendar.MONDAY: 
				diaSemana = context.getResources().getString(R.string.dilluns); 
				break;
			case Calendar.TUESDAY: 
				diaSemana = context.getResources().getString(R.string.dimarts); 
				break;
			case Calendar.WEDNESDAY:
				diaSemana = context.getResources().getString(R.string.dimecres); 
				break;
			case Calendar.THURSDAY:
				diaSemana = context.getResources().getString(R.string.dijous); 
				break;
			case Calendar.FRIDAY:
				diaSemana = context.getResources().getString(R.string.divendres); 
				break;
			case Calendar.SATURDAY:
				diaSemana = context.getResources().getString(R.string.dissabte); 
				break;
			case Calendar.SUNDAY:
				diaSemana = context.getResources().getString(R.string.diumenge); 
				break;
			default:
				diaSemana = "?";
				break;
		}
		return diaSemana;
	}
	
	/**
	 * Devuelve un string con el nombre de la dirección proporcionada
	 */
	public static String getDirName(int dir) {
		String ret = "";
		if (dir > 292 || dir < 68) ret += "N";
		if (dir > 112 && dir < 248) ret += "S";
		if (dir > 22 && dir < 158) ret += "E";
		if (dir > 202 && dir < 338) ret += "W";
		return ret;
	}
 
}
