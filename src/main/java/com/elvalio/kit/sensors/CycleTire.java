/*
 * Holds a named wheel size in millimetres, optionally tied to a sensor id and type, and supplies a
 * fixed catalogue of common sizes plus lookups per sensor. cycleTireSizes rebuilds the catalogue
 * on each call, and it backs the description list and the index search. Entries for a sensor come
 * instead from the list stored in preferences under "sensor_wheel_details".
 * getBikeWheelCircumferenceInFeet converts the matching entry's size into feet.
 */
package com.elvalio.kit.sensors;

import android.content.Context;

import com.elvalio.kit.profile.PrefUtil;

import java.util.ArrayList;
import java.util.List;

public class CycleTire {
    /**
     * This text is the key matched by getTireIndexWithDesc, so it must stay unique within the
     * catalogue for an index lookup to be unambiguous.
     */
    String cycleTyreWithDesc;
    Float sizeInMM;
    
    int sensorType;
    String sensorId;
    
    /**
     * Leaves sensorId null and sensorType 0; used for catalogue entries that belong to no sensor.
     */
    public CycleTire(String cycleTyreWithDesc, Float sizeInMM) {
        super();
        
        this.cycleTyreWithDesc = cycleTyreWithDesc;
        this.sizeInMM = sizeInMM;
    }

    /**
     * Used for entries tied to one sensor; getTireDetailForSensor matches on both sensorId and
     * sensorType.
     */
    public CycleTire(String sensorId,int sensorType, String cycleTyreWithDesc, Float sizeInMM) {
        super();
        
        this.sensorId = sensorId;
        this.sensorType = sensorType;
        
        this.cycleTyreWithDesc = cycleTyreWithDesc;
        this.sizeInMM = sizeInMM;
    }
    
    public String getCycleTyreWithDesc() {
        return cycleTyreWithDesc;
    }
    
    public void setCycleTyreWithDesc(String cycleTyreWithDesc) {
        this.cycleTyreWithDesc = cycleTyreWithDesc;
    }
    
    public Float getSizeInMM() {
        return sizeInMM;
    }
    
    public void setSizeInMM(Float sizeInMM) {
        this.sizeInMM = sizeInMM;
    }

    public String getSensorId() {
        return sensorId;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public int getSensorType() {
        return sensorType;
    }

    public void setSensorType(int sensorType) {
        this.sensorType = sensorType;
    }
    
    /**
     * Builds a whole new catalogue just to count its entries.
     */
    private static int getNum() {
        return cycleTireSizes().size();
    }
    
    /**
     * Calls cycleTireSizes once for the count and once per entry, so each pass builds a fresh
     * catalogue; the result keeps the catalogue's order, so position i matches the index from
     * getTireIndexWithDesc.
     */
    public static ArrayList<String> getTireDescArray() {
        ArrayList<String> tireDesc = new ArrayList <String>();
        int tireCount = getNum();
        for(int i=0;i<tireCount;i++) {
            tireDesc.add(cycleTireSizes().get(i).getCycleTyreWithDesc());
        }
        return tireDesc;
    }
    
    /**
     * Matches with equals, so the match is exact and case-sensitive; returns the first position
     * found, or -1 when nothing matches, including when tireDesc is null.
     */
    public static int getTireIndexWithDesc(String tireDesc) {
        int tireCount = getNum();
        for(int i=0;i<tireCount;i++) {
            if (cycleTireSizes().get(i).getCycleTyreWithDesc().equals(tireDesc)) {
                return i;
            }
        }
        return -1;
    }
    
    public static CycleTire getTireDetailForSensor(Context context, String sensorId,int sensorType)
    {
        // Searches the stored list for the first entry whose sensorId and sensorType both match; a
        // missing list or no match yields null.
        List<CycleTire> cycleTireList = PrefUtil.getList(context, "sensor_wheel_details");
        if (cycleTireList != null) {
            for (int j=0;j<cycleTireList.size();j++) {
                if (cycleTireList.get(j).sensorId.equals(sensorId) && cycleTireList.get(j).sensorType == sensorType ) {
                    return cycleTireList.get(j);
                }
            }
        }
        return null;
    }

    public static float getBikeWheelCircumferenceInFeet(Context context, String sensorId,int sensorType)
    {
        // Stays 0.0 when no wheel detail is saved for the sensor, so an unconfigured sensor gives
        // zero rather than an exception.
        float wheelSizeInFT = 0.0f;
        CycleTire cycleTire = getTireDetailForSensor(context,sensorId,sensorType);
        if (cycleTire != null) {
            Float cycleTireSizeInMM = cycleTire.getSizeInMM();
            // Divides by 304.8 millimetres per foot; for example, a 2096 mm entry gives about
            // 6.877 feet.
            wheelSizeInFT = (float)(cycleTireSizeInMM / 304.8);
        }
        return wheelSizeInFT;
    }

    /**
     * Entries are added in display order, and the indices returned by getTireIndexWithDesc are
     * positions in this list, so inserting or moving an entry shifts every later index. Entries
     * stored per sensor use the same sizeInMM field, which the feet conversion treats as the wheel
     * circumference.
     */
    public static ArrayList<CycleTire> cycleTireSizes() {
        ArrayList<CycleTire> cycleTireSizes = new ArrayList <CycleTire>();
        cycleTireSizes.add(new CycleTire("700 x 18C", Float.valueOf(2070.0f)));
        cycleTireSizes.add(new CycleTire("700 x 19C", Float.valueOf(2080.0f)));
        cycleTireSizes.add(new CycleTire("700 x 20C", Float.valueOf(2086.0f)));
        cycleTireSizes.add(new CycleTire("700 x 23C", Float.valueOf(2096.0f)));
        cycleTireSizes.add(new CycleTire("700 x 25C", Float.valueOf(2105.0f)));
        cycleTireSizes.add(new CycleTire("700 x 28C", Float.valueOf(2136.0f)));
        cycleTireSizes.add(new CycleTire("700 x 30C", Float.valueOf(2146.0f)));
        cycleTireSizes.add(new CycleTire("700 x 32C", Float.valueOf(2155.0f)));
        cycleTireSizes.add(new CycleTire("700C Tubular", Float.valueOf(2130.0f)));
        cycleTireSizes.add(new CycleTire("700 x 35C", Float.valueOf(2168.0f)));
        cycleTireSizes.add(new CycleTire("700 x 38C", Float.valueOf(2180.0f)));
        cycleTireSizes.add(new CycleTire("700 x 40C", Float.valueOf(2200.0f)));
        cycleTireSizes.add(new CycleTire("650 x 20C", Float.valueOf(1938.0f)));
        cycleTireSizes.add(new CycleTire("650 x 23C", Float.valueOf(1944.0f)));
        cycleTireSizes.add(new CycleTire("650 x 35A", Float.valueOf(2090.0f)));
        cycleTireSizes.add(new CycleTire("650 x 38A", Float.valueOf(2125.0f)));
        cycleTireSizes.add(new CycleTire("650 x 38B", Float.valueOf(2105.0f)));
        cycleTireSizes.add(new CycleTire("12 x 1.75", Float.valueOf(935.0f)));
        cycleTireSizes.add(new CycleTire("14 x 1.50", Float.valueOf(1020.0f)));
        cycleTireSizes.add(new CycleTire("14 x 1.75", Float.valueOf(1055.0f)));
        cycleTireSizes.add(new CycleTire("16 x 1.50", Float.valueOf(1185.0f)));
        cycleTireSizes.add(new CycleTire("16 x 1.75", Float.valueOf(1195.0f)));
        cycleTireSizes.add(new CycleTire("18 x 1.50", Float.valueOf(1340.0f)));
        cycleTireSizes.add(new CycleTire("18 x 1.75", Float.valueOf(1350.0f)));
        cycleTireSizes.add(new CycleTire("20 x 1.75", Float.valueOf(1515.0f)));
        cycleTireSizes.add(new CycleTire("20 x 1-3/8", Float.valueOf(1615.0f)));
        cycleTireSizes.add(new CycleTire("22 x 1-3/8", Float.valueOf(1770.0f)));
        cycleTireSizes.add(new CycleTire("22 x 1-1/2", Float.valueOf(1785.0f)));
        cycleTireSizes.add(new CycleTire("24 x 1", Float.valueOf(1753.0f)));
        cycleTireSizes.add(new CycleTire("24 x 3/4 Tubular", Float.valueOf(1785.0f)));
        cycleTireSizes.add(new CycleTire("24 x 1-1/8", Float.valueOf(1795.0f)));
        cycleTireSizes.add(new CycleTire("24 x 1-1/4", Float.valueOf(1905.0f)));
        cycleTireSizes.add(new CycleTire("24 x 1.75", Float.valueOf(1890.0f)));
        cycleTireSizes.add(new CycleTire("24 x 2.00", Float.valueOf(1925.0f)));
        cycleTireSizes.add(new CycleTire("24 x 2.125", Float.valueOf(1965.0f)));
        cycleTireSizes.add(new CycleTire("26 x 7/8", Float.valueOf(1920.0f)));
        cycleTireSizes.add(new CycleTire("26 x 1(59)", Float.valueOf(1913.0f)));
        cycleTireSizes.add(new CycleTire("26 x 1(65)", Float.valueOf(1952.0f)));
        cycleTireSizes.add(new CycleTire("26 x 1.25", Float.valueOf(1953.0f)));
        cycleTireSizes.add(new CycleTire("26 x 1-1/8", Float.valueOf(1970.0f)));
        cycleTireSizes.add(new CycleTire("26 x 1-3/8", Float.valueOf(2068.0f)));
        cycleTireSizes.add(new CycleTire("26 x 1-1/2", Float.valueOf(2100.0f)));
        cycleTireSizes.add(new CycleTire("26 x 1.40", Float.valueOf(2005.0f)));
        cycleTireSizes.add(new CycleTire("26 x 1.50", Float.valueOf(2010.0f)));
        cycleTireSizes.add(new CycleTire("26 x 1.75", Float.valueOf(2023.0f)));
        cycleTireSizes.add(new CycleTire("26 x 1.95", Float.valueOf(2050.0f)));
        cycleTireSizes.add(new CycleTire("26 x 2.00", Float.valueOf(2055.0f)));
        cycleTireSizes.add(new CycleTire("26 x 2.10", Float.valueOf(2068.0f)));
        cycleTireSizes.add(new CycleTire("26 x 2.125", Float.valueOf(2070.0f)));
        cycleTireSizes.add(new CycleTire("26 x 2.35", Float.valueOf(2083.0f)));
        cycleTireSizes.add(new CycleTire("26 x 3.00", Float.valueOf(2170.0f)));
        cycleTireSizes.add(new CycleTire("27 x 1", Float.valueOf(2145.0f)));
        cycleTireSizes.add(new CycleTire("27 x 1-1/8", Float.valueOf(2155.0f)));
        cycleTireSizes.add(new CycleTire("27 x 1-1/4", Float.valueOf(2161.0f)));
        cycleTireSizes.add(new CycleTire("27 x 1-3/8", Float.valueOf(2169.0f)));
        cycleTireSizes.add(new CycleTire("29 x 2.1", Float.valueOf(2288.0f)));
        cycleTireSizes.add(new CycleTire("29 x 2.3", Float.valueOf(2326.0f)));
        return cycleTireSizes;
    }
}
