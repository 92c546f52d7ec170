/*
 * Keeps one shared list of favourite station codes and stores it in SharedPreferences as a single
 * semicolon-joined string under the key "favoritos". setContext must be called before any add,
 * remove or ordena call, because load and save both use the stored context. Adding or removing a
 * code changes the list, writes it back and then tells every registered listener. Adding also
 * reorders the list through StationsFile. The modificat flag records that a change happened until
 * esModificat reads it.
 */
package cat.olivarra1.livewind.main.favoritos;

import android.content.Context;
import android.content.SharedPreferences;

import cat.olivarra1.livewind.global.Constants;
import cat.olivarra1.livewind.storage.StationsFile;

import java.util.ArrayList;

public class Favoritos {

    public interface FavoritosListener {
        public void onFavoritosChange();
    }

    /**
     * Null until the first getInstance call creates the single instance.
     */
    private static Favoritos instance = null;
    /**
     * Set by afegirFavorito and eliminarFavorito, and cleared again when esModificat reads it.
     */
    private boolean modificat = false;
    private ArrayList<String> codes = new ArrayList<String>();
    private ArrayList<FavoritosListener> listeners = new ArrayList<FavoritosListener>();
    private Context context;

    protected Favoritos(){}

    public void addListener(FavoritosListener lst) {
        listeners.add(lst);
    }

    public void removeListener(FavoritosListener lst) {
        listeners.remove(lst);
    }

    private void notifyListeners() {
        for (FavoritosListener lst : listeners) {
            lst.onFavoritosChange();
        }
    }

    public static Favoritos getInstance() {
        if (instance == null) {
            instance = new Favoritos();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
        load();
    }

    /**
     * Compares each code with equals in turn, so for a null codi it finds no match and returns
     * false.
     */
    public boolean esFavorito(String codi) {
        for (int i = 0; i < codes.size(); i++) {
            if (codes.get(i).equals(codi))
                return true;
        }
        return false;
    }

    /**
     * A code already present is ignored, so nothing is saved and no listener is notified.
     * Otherwise the list is sorted before save and notify run, so listeners see the new order.
     */
    public synchronized void afegirFavorito(String codi) {
        if (!esFavorito(codi)) {
            modificat = true;
            codes.add(codi);
            ordena();
            save();
            notifyListeners();
        }
    }

    /**
     * Stops at the first match; load and afegirFavorito keep the codes unique, so there is at most
     * one.
     */
    public synchronized void eliminarFavorito(String codi) {
        for (int i = 0; i < codes.size(); i++) {
            if (codes.get(i).equals(codi)) {
                modificat = true;
                codes.remove(i);
                save();
                notifyListeners();
                break;
            }
        }
    }

    public String[] getFavoritoArray() {
        return codes.toArray(new String[0]);
    }

    /**
     * Replaces the list with the order that StationsFile returns and drops any null entries from
     * that result. It then saves, so the context must already be set.
     */
    public void ordena() {
        String[] favoritos = StationsFile.getInstance().ordenaEstacions(getFavoritoArray());

        codes.clear();
        for (int i = 0; i < favoritos.length; i++) {
            if (favoritos[i] != null) {
                codes.add(favoritos[i]);
            }
        }
        save();
    }

    /**
     * Reads and clears the flag in one call, so a second call with no change in between returns
     * false.
     */
    public boolean esModificat() {
        boolean ret = modificat;
        modificat = false;
        return ret;
    }

    /**
     * Gives the same semicolon format that save writes; an empty list gives an empty string.
     */
    @Override
    public String toString() {
        String[] favoritos = getFavoritoArray();
        String ret = "";
        if (favoritos.length == 0) {
            return "";
        } else {
            ret = favoritos[0];
            for (int i = 1; i < favoritos.length; i++) {
                ret += ";" + favoritos[i];
            }
        }
        return ret;
    }

    /**
     * Rebuilds the list from the stored string. For example, "A;B;;A" gives [A, B], because the
     * empty entry is skipped and the repeated A is kept once.
     */
    private void load() {
        SharedPreferences prefs = context.getSharedPreferences(
                Constants.PREFS_NAME, Context.MODE_PRIVATE);
        String aux = prefs.getString("favoritos", Constants.DEFAULT_FAV);
        String[] favoritos;
        codes.clear();
        // A single saved code has no separator; empty entries are skipped below
        favoritos = aux.split(";");
        for (int i = 0; i < favoritos.length; i++) {
            if (!esFavorito(favoritos[i]) && !favoritos[i].equals("")) {
                codes.add(favoritos[i]);
            }
        }
    }

    /**
     * Writes with commit, which stores the value synchronously before returning.
     */
    private void save() {
        SharedPreferences prefs = context.getSharedPreferences(
                Constants.PREFS_NAME, Context.MODE_PRIVATE);
        String favString = "";
        if (codes.size() > 0) {
            favString = codes.get(0);
        }
        for (int i = 1; i < codes.size(); i++) {
            favString += ";" + codes.get(i);
        }
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("favoritos", favString);
        edit.commit();
    }
}
