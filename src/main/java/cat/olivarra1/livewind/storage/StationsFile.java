/*
 * Keeps the app-wide station catalogue: a version number, a code-to-Station map and a list of
 * codes in text order. The single instance first tries to deserialize itself from stations.obj
 * under the app's external files path, and falls back to parsing the bundled default text
 * resource. Each loadFromString replaces or extends the catalogue, writes it back to that file and
 * then calls every registered listener. The lookup methods turn a code into a name, web, start
 * date or coordinates, with empty or zero values for unknown codes.
 */
package cat.olivarra1.livewind.storage;

import android.os.Environment;
import android.util.Log;

import cat.olivarra1.livewind.App;
import cat.olivarra1.livewind.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StationsFile implements Serializable {
	private static final long serialVersionUID = 5507821875564107770L;

    public static interface StationsFileListener{
        public void onStationsFileUpdated();
    }

    /**
     * Set only by a non-hidden load and read only through getVersion.
     */
    private int version;
	private HashMap<String, Station> codeToStation;
	/**
	 * Keeps the order of the station lines in the loaded text; getNames and ordenaEstacions follow
	 * it.
	 */
	private ArrayList<String> codes;
	/**
	 * Transient, so it is neither saved nor restored with the catalogue.
	 */
	private transient List<StationsFileListener> listeners = new ArrayList<StationsFileListener>();
	
	public static class Station implements Serializable{
		private static final long serialVersionUID = 8969986279347676247L;
		/**
		 * startDate keeps the raw text column and is parsed only by getStartDate.
		 */
		public String name, startDate, web, webName;
        public boolean hidden;
		public double latitude, longitude;
		
		public Station(String name, String startDate, String web, String webName, boolean hidden){
			this.name = name;
			this.startDate = startDate;
			this.web = web;
			this.webName = webName;
            this.hidden = hidden;
		}
	}

    private static StationsFile instance;
    public static synchronized StationsFile getInstance(){
        if (instance == null) instance = new StationsFile();
        return instance;
    }
    /**
     * Loading happens once, when getInstance first builds the instance.
     */
    protected StationsFile(){
        load();
    }

	private void load(){
        boolean loadedFromMem = false;
        if (isReadable()) {
            File root = Environment.getExternalStorageDirectory();
            File file = new File(root.getAbsolutePath() + "/Android/data/" + StationsFile.class.getPackage().getName() +
                                   "/files/stations.obj");
            if (file.exists()){
                try (FileInputStream fis = new FileInputStream(file)) {
                    ObjectInput input = new ObjectInputStream(fis) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            String name = desc.getName();
                            // Only these five class names may be resolved from the stream; any
                            // other makes readObject throw InvalidClassException, which leaves
                            // loadedFromMem false so the defaults are used.
                            if (!name.equals(StationsFile.class.getName())
                                    && !name.equals(Station.class.getName())
                                    && !name.equals(HashMap.class.getName())
                                    && !name.equals(ArrayList.class.getName())
                                    && !name.equals(String.class.getName())) {
                                throw new InvalidClassException(name, "Unexpected class in stations file");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    try {
                        StationsFile loaded = (StationsFile) input.readObject();// Si es carrega, es perque funciona
                        // Only the three stored fields are copied; deserialization does not
                        // rebuild the transient listener list, so this instance keeps its own.
                        this.version = loaded.version;
                        this.codeToStation = loaded.codeToStation;
                        this.codes = loaded.codes;
                        loadedFromMem = true;
                    } catch (InvalidClassException e){
                        fis.close();
                    }
                    input.close();
                } catch (Exception e) { // Si no es carrega es que estava malament
                    e.printStackTrace();
                }
            }
        }
        if (!loadedFromMem){
            loadDefaults();
        }
    }
    private void save(){
        if (isWritable()) {
            File root = Environment.getExternalStorageDirectory();
            File file = new File(root.getAbsolutePath() + "/Android/data/" + StationsFile.class.getPackage().getName() +
                                        "/files/stations.obj");
            try {
                if (!file.exists()){
                    // Creates the nested parent folders the first time the file is written.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    ObjectOutput output = new ObjectOutputStream(fos);
                    // Writes version, map and codes; the listeners are skipped because they are
                    // transient.
                    output.writeObject(this);
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadDefaults(){
        codeToStation = new HashMap<String, StationsFile.Station>();
        codes = new ArrayList<String>();
        // The raw resource is read line by line and rejoined with \n, then parsed as a non-hidden
        // load, which also saves the catalogue and notifies listeners.
        InputStream inputStream = App.getContext().getResources().openRawResource (R.raw.defaultstations);

        String text = "";
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            for (String eachline = bufferedReader.readLine(); eachline != null; eachline = bufferedReader.readLine()){
                if (text != "") text += "\n";
                text += eachline;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (text != ""){
            loadFromString(text, false);
        }
    }
	// The first line starts with the version; each following line is a tab-separated station, '#' marks a comment.
	// Returns the codes that were not present before.
	public synchronized ArrayList<String> loadFromString(String text, boolean hidden){
		String[] linies = text.split("\n");
		if(linies.length > 0){
			// A copy, since a hidden load adds its codes to the same list.
			ArrayList<String> codisAntics = new ArrayList<>(codes);
			Log.d("StationsFile", "load from string");
			// The version is the text before the first space, so the first line must contain a
			// space; for example "12 stations" gives 12.
			String vStr = linies[0].substring(0,linies[0].indexOf(" ") );
			// A hidden load keeps the current version and catalogue and only adds stations marked
			// hidden; a normal load starts from empty.
			if (!hidden) {
				this.version = Integer.valueOf(vStr);
				codeToStation = new HashMap<>();
				codes = new ArrayList<>();
			}
        	for(int i = 1; i < linies.length; i++ ){
        		if (linies[i].charAt(0) != '#'){
        			String[] estacio = linies[i].split("\t");
					// Columns are name, code, start date, web and web name; lines with fewer than
					// five are skipped. With eight or more, columns 6 and 7 (0-based) give
					// latitude and longitude, otherwise both stay 0.
					if (estacio.length >= 5) {
						Station st = new Station(estacio[0], estacio[2], estacio[3], estacio[4], hidden);
						if (estacio.length >= 8) {
							st.latitude = Double.parseDouble(estacio[6]);
							st.longitude = Double.parseDouble(estacio[7]);
						}
						// A code already present is put again: the map keeps the newer Station,
						// while the list gets a second entry.
						this.codes.add(estacio[1]);
						codeToStation.put(estacio[1], st);
					}
        		}
        	}

            save();

            // The new codes are the current list minus each old code. For example, old [A, B] and
            // a hidden load adding C gives [C]; a normal reload with B and D gives [D].
            ArrayList<String> list = (ArrayList<String>) codes.clone();
            for (int i = 0; i < codisAntics.size(); i++){
                list.remove(codisAntics.get(i));
            }

            notifyListeners();
            return list;
		}

		// Reached only when split leaves no lines, for example for text made only of newlines.
		return null;
	}
	
	public synchronized int getVersion(){ return version;}
	
	public synchronized ArrayList<String> getCodes(){
		// Returns the list held here, not a copy.
		return codes;
	}
	
	public synchronized ArrayList<String> getNames(){
		ArrayList<String> ret = new ArrayList<>();
		Iterator<String> i = codes.iterator();
		
		while (i.hasNext()) {
           String code = i.next();
           // Names come out in the same order as codes; an unknown code adds "".
           ret.add(getNameFromCode(code));
        }
		
		return ret;
	}
	public synchronized String[] ordenaEstacions(String[] codis)
	{
		// ret has the length of codis and is filled in catalogue order, so codes not in the
		// catalogue, or repeated ones, leave null slots at the end. For example, codes [A, B, C]
		// and codis [C, X, A] give [A, C, null].
		String[] ret = new String[codis.length];
		
		for (int i=0, k=0; i< codes.size(); i++)
		{
			String codi = codes.get(i);
			boolean trobat = false;
			for (int j=0; j<codis.length && !trobat; j++)
			{
				if (codis[j].equals(codi))
				{
					trobat = true;
					ret[k] = codis[j];
					k++;
				}
			}
		}
		return ret;
	}
	
	public synchronized String getCodeFromName(String name){
		// Scans in HashMap order, so with two stations of the same name either code may come back;
		// returns null if no name matches.
		Set<Map.Entry<String, Station>> es = codeToStation.entrySet();
		Iterator<Map.Entry<String, Station>> entries = es.iterator();
		
		while (entries.hasNext()) {
	        Map.Entry<String, Station> entry = entries.next();
	        if(entry.getValue().name.equals(name))
	        	return entry.getKey();
	    }
		
		return null;
	}
	public synchronized String getNameFromCode(String code){
        Station s = getStationFromCode(code);
        return s == null ? "" : s.name;
	}
    public synchronized String getWebFromCode(String code){
        Station s = getStationFromCode(code);
        return s == null ? "" : s.web;
    }
    public synchronized Calendar getStartDate(String code){
        Station s = getStationFromCode(code);
        Calendar ret;
        if (s == null) ret = null;
        else {
            ret = Calendar.getInstance();
            // startDate must be day/month/year; the month is decremented because Calendar months
            // are 0-based. For example, "15/03/2010" sets 2010, 2, 15 and keeps the current time
            // of day.
            String[] aux = s.startDate.split("/");
            int day = Integer.parseInt(aux[0]);
            int month = Integer.parseInt(aux[1]) - 1;
            int year = Integer.parseInt(aux[2]);
            ret.set(year, month, day);
        }
        return ret;
    }
    public synchronized String getWebNameFromCode(String code){
        Station s = getStationFromCode(code);
        return s == null ? "" : s.webName;
    }
    public synchronized boolean isHidden(String code){
        Station s = getStationFromCode(code);
        // An unknown code counts as hidden.
        return s == null ? true : s.hidden;
    }

    public synchronized double getLongitudeFromCode(String code){
        Station s = getStationFromCode(code);
        // Returns 0 for unknown codes and for stations whose line had no coordinate columns.
        return s == null ? 0 : s.longitude;
    }
    public synchronized double getLatitudeFromCode(String code){
        Station s = getStationFromCode(code);
        return s == null ? 0 : s.latitude;
    }

    public synchronized Station getStationFromCode(String code){
        return codeToStation.containsKey(code) ? codeToStation.get(code) : null;
    }

	private synchronized boolean isWritable(){
	    String state = Environment.getExternalStorageState();
	    
	    return Environment.MEDIA_MOUNTED.equals(state);
	}
	private synchronized boolean isReadable(){
		String state = Environment.getExternalStorageState();
		
		return Environment.MEDIA_MOUNTED.equals(state) ||
		    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

    public synchronized void addListener(StationsFileListener listener){
        // Adding the same listener twice keeps a single entry.
        if (!listeners.contains(listener)) this.listeners.add(listener);
    }

    public synchronized void removeListener(StationsFileListener list){
        listeners.remove(list);
    }

    /**
     * Runs inside the synchronized loadFromString, so listeners are called while the lock is held.
     */
    private void notifyListeners(){
        for (int i = 0; i < listeners.size(); i++){
            listeners.get(i).onStationsFileUpdated();
        }
    }
}
