/*
 * Keeps an ordered list of survey coordinates, each carrying its own type, dimensions, survey
 * method and SRID, and lets it travel between Android components as a Parcelable. Callers build it
 * empty, from JTS coordinates that share one set of metadata, or around an existing list. They
 * then edit it by index and read the bare coordinates back in the same order. transformCoordinates
 * rewrites every element in place, and copyOf returns a new list that still shares the element
 * objects.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;

public class ListOfSurveyCoordinatesWithMeta implements Parcelable {

    private ArrayList<SurveyCoordinateWithMeta> listOfCoordinates = new ArrayList<SurveyCoordinateWithMeta>();

    public ListOfSurveyCoordinatesWithMeta(){
        listOfCoordinates = new ArrayList<SurveyCoordinateWithMeta>();
    }

    /**
     * Every coordinate gets the same type, dimension count and survey method, and the list order
     * matches the array order.
     */
    public ListOfSurveyCoordinatesWithMeta(Coordinate[] coordinates, int surveyCoordinateType, final int surveyDimensions, final SurveyMethod surveyMethod){
        listOfCoordinates = new ArrayList<SurveyCoordinateWithMeta>();
        for (Coordinate coord: coordinates){
            listOfCoordinates.add(new SurveyCoordinateWithMeta(coord, surveyCoordinateType, surveyDimensions, surveyMethod));
        }
    }

    public void add(final SurveyCoordinateWithMeta coordWithMeta){
        this.listOfCoordinates.add(coordWithMeta);
    }

    public void add(int index, SurveyCoordinateWithMeta coordWithMeta){
        this.listOfCoordinates.add(index, coordWithMeta);
    }

    public SurveyCoordinateWithMeta get(int index){
        return this.listOfCoordinates.get(index);
    }

    public List<Coordinate> getCoordinates(){
        List<Coordinate> coordinates = new ArrayList<Coordinate>();
        for(SurveyCoordinateWithMeta surveyAndMetaCoordinate: this.listOfCoordinates){
            coordinates.add(surveyAndMetaCoordinate.getCoordinate());
        }
        return coordinates;
    }

    /**
     * Uses the same order as getCoordinates; an empty list yields a zero-length array.
     */
    public Coordinate[] getCoordinatesArray(){
        int size = this.listOfCoordinates.size();
        Coordinate[] coordinates = new Coordinate[size];
        for(int i=0; i<size; i++){
            coordinates[i] = this.listOfCoordinates.get(i).getCoordinate();
        }
        return coordinates;
    }

    /**
     * Mutates each element: its coordinate is reprojected from oldSrid to newSrid and the element
     * is stamped with newSrid. oldSrid comes from the caller and is not read from the elements, so
     * it must match what they actually hold.
     */
    public void transformCoordinates(int oldSrid, int newSrid){
       for( SurveyCoordinateWithMeta surveyCoordinateWithMeta: this.listOfCoordinates){
           Coordinate originalCoord = surveyCoordinateWithMeta.getCoordinate();
           Coordinate transfomedCoord = SurveyGeometryHelper.transformCoordinate(originalCoord, oldSrid, newSrid);
           surveyCoordinateWithMeta.setCoordinate(transfomedCoord,newSrid);
       }
    }

    public void clear(){
        this.listOfCoordinates.clear();
    }

    public boolean isEmpty(){
        return this.listOfCoordinates.isEmpty();
    }

    public int size(){
        return this.listOfCoordinates.size();
    }

    public void remove(int index){
        this.listOfCoordinates.remove(index);
    }

    /**
     * Returns the backing list itself, so changes made through it change this object.
     */
    public ArrayList<SurveyCoordinateWithMeta> getList(){
        return this.listOfCoordinates;
    }

    protected ListOfSurveyCoordinatesWithMeta(Parcel in) {
        listOfCoordinates = new ArrayList<SurveyCoordinateWithMeta>();
        // Reads the elements in the order writeTypedList stored them and rebuilds each one through
        // SurveyCoordinateWithMeta.CREATOR.
        listOfCoordinates = in.createTypedArrayList(SurveyCoordinateWithMeta.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Stores the given list without copying, so the caller and this object share it.
     */
    public ListOfSurveyCoordinatesWithMeta(ArrayList<SurveyCoordinateWithMeta> list){
        listOfCoordinates = list;
    }

    //Put exactly the same values as the original element in a new element
    public static ListOfSurveyCoordinatesWithMeta copyOf(ListOfSurveyCoordinatesWithMeta source) {
        // Only the list is new. Both lists hold the same SurveyCoordinateWithMeta objects, so
        // setCoordinate or transformCoordinates through one is seen through the other, while
        // adding or removing elements is not.
        return new ListOfSurveyCoordinatesWithMeta(new ArrayList<SurveyCoordinateWithMeta>(source.getList()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(listOfCoordinates);
    }

    public static final Creator<ListOfSurveyCoordinatesWithMeta> CREATOR = new Creator<ListOfSurveyCoordinatesWithMeta>() {
        @Override
        public ListOfSurveyCoordinatesWithMeta createFromParcel(Parcel in) {
            return new ListOfSurveyCoordinatesWithMeta(in);
        }

        @Override
        public ListOfSurveyCoordinatesWithMeta[] newArray(int size) {
            return new ListOfSurveyCoordinatesWithMeta[size];
        }
    };
}
