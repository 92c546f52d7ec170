package cat.olivarra1.livewind.components;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Clase auxiliar para poder pasar de un activity a otro una ArrayList<Parcelable>
 */
public class ParcelableArrayList<E extends Parcelable> extends ArrayList<E> implements Parcelable {
	private static final long serialVersionUID = 563585476779879096L;
	public static final Creator<ParcelableArrayList<?>> CREATOR = new Creator<ParcelableArrayList<?>>() {
        @Override
        public ParcelableArrayList<?> createFromParcel(Parcel source) {
            return new ParcelableArrayList<Parcelable>(source);
        }

        @Override
        public ParcelableArrayList<?>[] newArray(int size) {
            return new ParcelableArrayList<?>[size];
        }
    };

	/**
	 * Constructor por defecto
	 */
    public ParcelableArrayList() {
    }

    /**
     * Constructor usado por CREATOR
     * @param parcelIn Parcel del que se leen los elementos
     */
    public ParcelableArrayList(Parcel parcelIn) {
        this();
        int n = parcelIn.readInt();
        for (int i = 0; i < n; i++) {
        	this.add((E) parcelIn.readParcelable(ParcelableArrayList.class.getClassLoader()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(size());
        for (int j = 0; j < size(); j++) {
            parcel.writeParcelable(get(j), i);
        }
    }
}
