/*
 * Holds one station's code, a Calendar timestamp and an ordered list of readings that callers
 * append with add and read back by index.
 */
package cat.olivarra1.livewind.storage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class DadesEstacio implements Serializable {
    private static final long serialVersionUID = -6015920111992996046L;
    public String codiEstacio;
    public ArrayList<Dada> dades;
    public Calendar time;

    /**
     * Every constructor goes through init; this one uses an empty code and the current time.
     */
    public DadesEstacio(){
        init("",Calendar.getInstance());
    }
    public DadesEstacio(String codiEst){
        init(codiEst, Calendar.getInstance());
    }
    public DadesEstacio(String codiEst, Calendar time){
        init(codiEst, time);
    }
    public void add(Dada dada){
        dades.add(dada);
    }
    public Dada get(int i){
        return dades.get(i);
    }
    public int getNDades(){
        return dades.size();
    }
    private void init(String codiEst, Calendar time){
        dades = new ArrayList<Dada>();
        codiEstacio = codiEst;
        this.time = time;
    }
    /**
     * This is a separate type from Dades.Dada with the same fields, so the two are not
     * interchangeable.
     */
    public static class Dada implements Serializable{
        private static final long serialVersionUID = 1223040180228719721L;
        public int time;
        public Number wind, gust, direction;
    }
}
