/*
 * Tracks, per occupant, fire-simulation readings sampled near head height and a running fractional
 * effective dose (FED). init builds the quantity table from the KB's output sensors, adds an
 * obstruction quantity and, when CO, CO2 and O2 are all present, a computed FED quantity, then
 * registers every agent through addOccupant. Each update call samples every not-done occupant
 * whose reaction time has passed, overwrites its read values and adds the dose accrued since its
 * last sample. Occupants that are done have their read values zeroed once, while FED keeps its
 * last total.
 */
package inferno.sim;

import inferno.data2.Occupant;
import inferno.io.fdsout.KbLink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class OccEnvData implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String FDS_CO2 = "CARBON DIOXIDE VOLUME FRACTION";
    public static final String FDS_CO = "CARBON MONOXIDE VOLUME FRACTION";
    public static final String FDS_O2 = "OXYGEN VOLUME FRACTION";
    public static final String FDS_SOOT_VIS = "SOOT VISIBILITY";
    public static final String FDS_FED_TOTAL = "*FED_TOTAL*";
    public static final String FDS_OBSTRUCTED = "*OBSTRUCTED*";
    public static final double FED_CRITICAL_DOSE = 0.3;

    private Map<String, QInfo> d_fdsNameToQuantity = new LinkedHashMap<String, QInfo>();
    private Map<Occupant, Map<QInfo, Double>> d_values = new LinkedHashMap<Occupant, Map<QInfo, Double>>();
    private Map<Occupant, Double> d_lastUpdate = new HashMap<Occupant, Double>();
    private Set<Occupant> d_finalized = new HashSet<Occupant>();

    public void init(KB kb) {
        KbLink fdsData = kb.getFdsOutputData();
        if (fdsData == null) return;
        for (KbLink.SensorInfo sensor : fdsData.getSensors()) {
            int index = fdsData.getQuanityIndex(sensor.quantity);
            QInfo qi = new QInfo(index, sensor.quantity.fdsName, sensor.label, sensor.quantity.unit);
            d_fdsNameToQuantity.put(sensor.quantity.fdsName, qi);
        }
        // The obstruction column takes the index equal to the number of distinct names so far;
        // with three sensor quantities it reads column 3 of each query row.
        QInfo qiBlockage = new QInfo( d_fdsNameToQuantity.size(), FDS_OBSTRUCTED, "OBSTRUCTED", "");
        d_fdsNameToQuantity.put( FDS_OBSTRUCTED, qiBlockage);

        if (d_fdsNameToQuantity.keySet().containsAll( Arrays.asList( FDS_CO2, FDS_CO, FDS_O2))) {
            // Index -1 marks a value computed here rather than read from a query row, so update
            // and finalizeAgentData skip it when copying or zeroing.
            QInfo qiFedTotal = new QInfo( -1, FDS_FED_TOTAL, "FED", "");
            d_fdsNameToQuantity.put(FDS_FED_TOTAL, qiFedTotal);
        }

        // Freezing the table fixes the quantity set that addOccupant and update work from after
        // init.
        d_fdsNameToQuantity = Collections.unmodifiableMap( d_fdsNameToQuantity);

        for (OccAgent oa : kb.getAllAgentsEver()) {
            addOccupant(oa.getOcc(), kb.getCurrentSimTime());
        }
    }

    /**
     * Every quantity starts at 0.0, so FED accumulates from zero, and the NaN last-update time
     * marks the occupant as never sampled. Adding the same occupant again replaces its values.
     */
    public void addOccupant(Occupant occ, double t) {
        Map<QInfo, Double> agentValues = new HashMap<QInfo, Double>();

        for (QInfo qi : d_fdsNameToQuantity.values()) {
            agentValues.put( qi, 0.0);
        }

        d_values.put( occ, agentValues);
        d_lastUpdate.put( occ, Double.NaN);
    }

    /**
     * Only read quantities are zeroed; the FED entry (index -1) stays, so the final dose remains
     * readable through getValues.
     */
    private void finalizeAgentData(Occupant occ) {
        Map<QInfo, Double> agentValues = d_values.get( occ);
        for (QInfo qi : d_fdsNameToQuantity.values()) {
            if (qi.index != -1)
                agentValues.put( qi, 0.0);
        }
    }

    public void update(KB kb, double t) {
        KbLink fdsData = kb.getFdsOutputData();
        // Returning here also skips finalization, so a finished occupant is zeroed only on a call
        // where some agent is active.
        if (fdsData == null || kb.getActiveAgents().isEmpty()) return;

        List<Occupant> trackedOccs = new ArrayList<Occupant>();
        for (Occupant occ : d_values.keySet()) {
            if (!occ.isDone()) {
                // check reaction time
                double lastUpdate = d_lastUpdate.get( occ);
                // An occupant last sampled at 10 s with reacTime 2 is skipped until t reaches
                // about 12 s.
                if (Double.isNaN( lastUpdate) || theUtil.ge( t, lastUpdate + occ.reacTime, 1e-6)) {
                    trackedOccs.add( occ);
                }
            } else if (!d_finalized.contains( occ)) {
                finalizeAgentData(occ);
                d_finalized.add( occ);
            }
        }

        if (trackedOccs.isEmpty()) return;
        List<Point3d> agentPoints = new ArrayList<Point3d>();
        for (Occupant occ : trackedOccs) {
            // The sample point sits at 90% of body height above occ.loc; for a 1.8 m body that is
            // 1.62 m up.
            Point3d topOfHead = Util3D.add( occ.loc, new Vector3d( 0, 0, 0.9 * occ.bodyShape.getHeight()));
            agentPoints.add( topOfHead);
        }
        // Rows of data follow the order of trackedOccs, which is why i advances in step with the
        // loop below.
        double[][] data = fdsData.query( t, agentPoints);

        QInfo qiFed    = d_fdsNameToQuantity.get( FDS_FED_TOTAL);
        QInfo qiObstructed = d_fdsNameToQuantity.get( FDS_OBSTRUCTED);
        QInfo qiCo        = d_fdsNameToQuantity.get( FDS_CO);
        QInfo qiCo2       = d_fdsNameToQuantity.get( FDS_CO2);
        QInfo qiO2        = d_fdsNameToQuantity.get( FDS_O2);

        int i = 0;
        for (Occupant occ : trackedOccs) {
            Map<QInfo, Double> agentValues = d_values.get( occ);
            for (QInfo qi : d_fdsNameToQuantity.values()) {
                if (qi.index != -1)
                    agentValues.put( qi, data[i][qi.index]);
            }

            // invert the case where there are no obstructions
            double obstructed = data[i][qiObstructed.index];
            // A raw value of 1 becomes 0 (clear); any other raw value becomes 1 (obstructed).
            obstructed = theUtil.eq( obstructed, 1, 1e-6) ? 0 : 1;
            agentValues.put( qiObstructed, obstructed);

            double lastUpdate = d_lastUpdate.get( occ);
            // On an occupant's first sample dt is 0, so no dose is added.
            double dt = Double.isNaN( lastUpdate) ? 0 : t - lastUpdate;

            if (qiFed != null) {
                assert agentValues.containsKey( qiCo);
                assert agentValues.containsKey( qiCo2);
                assert agentValues.containsKey( qiO2);

                double coVolFrac  = agentValues.get( qiCo );
                double co2VolFrac = agentValues.get( qiCo2);
                double o2VolFrac  = agentValues.get( qiO2);

                double fedIncrease = calcFedIncrease(dt, coVolFrac, co2VolFrac, o2VolFrac, kb.getParams().smvHypoxiaLimit, obstructed);
                double prevFedCO = agentValues.get( qiFed);
                double currentFedCO = prevFedCO + fedIncrease;
                agentValues.put( qiFed, currentFedCO);
                // The last-update time advances only here, so without an FED quantity each
                // not-done occupant keeps NaN and is sampled on every call.
                d_lastUpdate.put( occ, t);
            }
            ++i;
        }
    }

    // Fractional Effective Dose increase over dt; zero while obstructed
    private static double calcFedIncrease(double dt, double coVolFrac, double co2VolFrac, double o2VolFrac, double o2HypoxiaLimit, double blockage) {
        // No dose accrues for a non-positive dt, any NaN gas fraction, or a blockage not equal to
        // 0.
        if (dt <= 0 || Double.isNaN( coVolFrac) || Double.isNaN( co2VolFrac)
                || Double.isNaN( o2VolFrac) || !theUtil.eq0( blockage, 1e-6)) {
            return 0;
        }
        double rmv = 25;  // Respiratory Minute Volume
        double rmvDivisor = 30;
        // For 1000 ppm CO (0.001): 1000^1.036 ≈ 1282, times 3.317e-5 ≈ 0.0425, times 25/30 ≈
        // 0.0354 per minute; at 0% CO2 the multiplier is exp(2.0004)/7.1 ≈ 1.04.
        double dFedCo = 3.317e-5 * Math.pow( ppm( coVolFrac), 1.036) * rmv/rmvDivisor;
        double multFactorCO2 = Math.exp( 0.1903 * pct( co2VolFrac) + 2.0004) / 7.1;
        double addFactorO2 = 0;
        if (o2VolFrac < o2HypoxiaLimit) {
            // The limit is compared against the raw volume fraction; below it, at 20.9% O2 the
            // term is 1/exp(8.13) ≈ 0.0003 per minute and grows as oxygen falls.
            addFactorO2 = 1.0 / Math.exp( 8.13 - 0.54 * (20.9 - pct( o2VolFrac)));
        }
        // The rates are per minute, so dt in seconds is converted before scaling.
        return (dFedCo * multFactorCO2 + addFactorO2) * minutes( dt);
    }

    private static double ppm( double volFrac) { return volFrac * 1_000_000; }
    private static double pct( double volFrac) { return volFrac * 100; }
    private static double minutes( double sec) { return sec / 60; }

    public Map<String, QInfo> getSupportedQuantities() { return d_fdsNameToQuantity; }

    /**
     * Returns null for an occupant never added; the map is live, so later updates show through it.
     */
    public Map<QInfo, Double> getValues(Occupant occ) { return d_values.get( occ); }

    /**
     * No equals or hashCode is defined, so QInfo keys in the value maps match by identity.
     */
    public static class QInfo implements Serializable {
        private static final long serialVersionUID = 7597824456220467788L;

        /**
         * Column in a query row, or -1 for the computed FED.
         */
        public final int index;
        public final String fdsName;
        public final String outputLabel;
        public final String unit;
        public QInfo(int index, String fdsName, String outputLabel, String unit) {
            this.index = index;
            this.fdsName = fdsName;
            this.outputLabel = outputLabel;
            this.unit = unit;
        }

    }
}
