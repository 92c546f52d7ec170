/*
 * Turns one tab-separated line of a single-day reading into a Dada. It uses field 0 as the time
 * and fields 4 to 6 as wind, gust and direction, skipping fields 1 to 3.
 */
package cat.olivarra1.livewind.grafics.handler;

import cat.olivarra1.livewind.storage.DadesEstacio;

public class SingledayDadesHandler extends DadesHandler {

	public SingledayDadesHandler(String codi, DadesHandlerListener listener) {
		super(codi, listener);
	}

	@Override
	protected DadesEstacio.Dada parse(String[] strs) {
		// Els camps amb "-" no tenen valor; l'hora es passa a minuts
		if (strs.length >= 7) {
			DadesEstacio.Dada dada = new DadesEstacio.Dada();
			String[] hora = strs[0].split(":");
			// An "hh:mm" time becomes minutes since midnight, e.g. "14:35" gives 14 * 60 + 35 =
			// 875.
			dada.time = Integer.parseInt(hora[0]) * 60 + Integer.parseInt(hora[1]);
			dada.wind = strs[4].equals("-") ? null : Float.parseFloat(strs[4]);
			dada.gust = strs[5].equals("-") ? null : Float.parseFloat(strs[5]);
			dada.direction = strs[6].equals("-") ? null : Integer.parseInt(strs[6]);
			return dada;
		} else return null;
	}

}
