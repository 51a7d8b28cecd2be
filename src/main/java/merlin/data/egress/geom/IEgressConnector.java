/*
 * Declares what a component that links occupiable spaces must provide: its connected components,
 * exit flag, width, flow rate, shared edges and wait time. It also holds four display properties
 * that editors show and mark as scenario-supported. Each property goes through the same chain:
 * DisplayProps.build or buildGeneric takes a key string, value type, default, label and tooltip,
 * then optional formatting and the scenario flag, and attrToProp finishes it.
 */
package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.Collection;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

public interface IEgressConnector extends IEgressComp, Serializable
{
    public static final long serialVersionUID = 4477101711640351489L;

    /**
     * The default is null, which the tooltip ties to using the flow rate limit from the Simulation
     * Parameters instead of a per-door one.
     */
    public static final DisplayProp<IEgressFlowrate> FLOWRATE = DisplayProps.build(
            "IEgressConnector.FLOWRATE", IEgressFlowrate.class, null,
            Intl.intl("Flow Rate"),
            "<html>" + Intl.intl("If checked, sets a custom flow rate limit for "
                    + "selected doors.<br>If unchecked, uses the default flow rate "
                    + "limit set in the <b>Simulation Parameters</b>.") + "</html>")
            .attrMarkScenarioSupported()
            .attrToProp();
    
    /**
     * The key string is IEgressConnector.ONEWAY_DIR even though the field is TRAVEL_DIR, so any
     * lookup by key must use that string. The default ALL is shown through its name field.
     */
    public static final DisplayProp<EgressDoorDir> TRAVEL_DIR = DisplayProps.build(
            "IEgressConnector.ONEWAY_DIR", EgressDoorDir.class, EgressDoorDir.ALL, Intl.intl("One-Way"), "")
            .attrFormatValue(v -> v.name)
            .attrMarkScenarioSupported()
            .attrToProp();
    
    /**
     * buildGeneric with the raw IVariant.class is needed because a class literal cannot carry the
     * type argument. The default is a constant variant of ALL, described by each direction's name.
     */
    public static final DisplayProp<IVariant<EgressDoorDir>> STATE = DisplayProps.<IVariant<EgressDoorDir>>buildGeneric(
            "IEgressConnector.STATE", IVariant.class, new ConstVariant<>(EgressDoorDir.ALL), Intl.intl("State"), "")
            .attrFormatValue(v -> VariantUtil.describeVariant(v, s -> s.name))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * The default is a constant curve of 0 seconds, so a connector waits for no time unless this
     * is set.
     */
    public static final DisplayProp<IDistributedVal<UnitDouble>> WAIT_TIME = DisplayProps.<IDistributedVal<UnitDouble>>buildGeneric(
            "IEgressConnector.WAIT_TIME", IDistributedVal.class,
            new ConstantCurve(new UnitDouble(0.0, SI.SECOND)), Intl.intl("Wait Time"), "")
            .attrMarkScenarioSupported()
            .attrToProp();
    
    public IEgressOccupiable[] getConnectedComps();

    public boolean isExit();

    public UnitDouble getUDWidth();

    public EgressRoom getExtraGeom(IEgressOccupiable fromRoom);

    public IEgressFlowrate getFlowrate();

    public void setFlowrate(IEgressFlowrate fr);

    public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable id);

    public IDistributedVal<UnitDouble> getWaitTime();
}
