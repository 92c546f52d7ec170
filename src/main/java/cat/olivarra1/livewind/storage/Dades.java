/*
 * Keeps one shared, serializable map from a code string to its latest wind reading, plus a list of
 * listeners that triggerChange calls in order. Callers fill the map with addDada and then call
 * triggerChange, so each listener can reread the map through getDada or getCodis.
 */
package cat.olivarra1.livewind.storage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dades implements Serializable {

    private static final long serialVersionUID = 7004100144673385058L;

    /**
     * True only while triggerChange is looping over the listeners; removeDadesListener checks it.
     */
    private transient boolean locked = false;

    private static Dades instance;
    protected Dades() {};
    public static Dades getInstance(){
        if (instance == null) instance = new Dades();
        return instance;
    }

    public static interface DadesListener {
        void onDadesChange();
    }

    private Map<String, Dada> dades = new HashMap<String, Dada>();
    private transient List<DadesListener> listeners = new ArrayList<DadesListener>();
    private transient List<DadesListener> toRemove = new ArrayList<DadesListener>();

    public Dada getDada(String codi){
        return dades.get(codi);
    }

    public String[] getCodis(){
        // Returns a snapshot array in HashMap order, not sorted.
        return dades.keySet().toArray(new String[]{});
    }

    public void addDada(String codi, Dada dada){
        // A reading stored under an existing code replaces the old one.
        dades.put(codi, dada);
    }

    public void clear(){
        dades.clear();
    }

    public synchronized void addDadesListener(DadesListener listener){
        listeners.add(listener);
    }

    // While listeners are being notified, removals are deferred until the notification ends
    public void removeDadesListener(DadesListener listener){
        if (!locked) listeners.remove(listener);
        else toRemove.add(listener);
    }

    public synchronized void triggerChange(){
        // Removing from listeners inside the for-each would throw ConcurrentModificationException,
        // so removals wait in toRemove until the loop ends.
        locked = true;
        for (DadesListener lst: listeners){
            lst.onDadesChange();
        }
        locked = false;
        for (DadesListener lst: toRemove){
            listeners.remove(lst);
        }
        toRemove.clear();
    }



    public static class Dada implements Serializable{

        private static final long serialVersionUID = -6911763726414075424L;
        public int time;
        public Number wind, gust, direction;
    }
}
