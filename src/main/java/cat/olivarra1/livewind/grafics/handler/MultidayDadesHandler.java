/*
 * Turns one tab-separated line of a multi-day reading into a Dada. The first field is an integer
 * time, kept as given, then wind, gust and direction.
 */
package cat.olivarra1.livewind.grafics.handler;

import cat.olivarra1.livewind.storage.DadesEstacio;

public class MultidayDadesHandler extends DadesHandler {

	public MultidayDadesHandler(String codi, DadesHandlerListener listener) {
		super(codi, listener);
	}

	@Override
	protected DadesEstacio.Dada parse(String[] strs) {
		// Els camps amb "-" no tenen valor
		if (strs.length >= 4) {
			DadesEstacio.Dada dada = new DadesEstacio.Dada();
			dada.time = Integer.parseInt(strs[0]);
			// Parsing runs in field order, so a bad number throws NumberFormatException partway
			// through; the base handler catches it and drops only that line.
			dada.wind = strs[1].equals("-") ? null : Float.parseFloat(strs[1]);
			dada.gust = strs[2].equals("-") ? null : Float.parseFloat(strs[2]);
			dada.direction = strs[3].equals("-") ? null : Integer.parseInt(strs[3]);
			return dada;
		} else return null;
	}

}
