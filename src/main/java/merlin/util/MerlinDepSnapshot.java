/*
 * Dependency snapshot over MerlinData that walks each IMerlinObj's children, dropping Scenario
 * children the caller's predicate rejects. The nested Callback supplies those children, marks
 * unit, geometry and model classes as skippable, and reports whether an object's domain requires
 * at least one entry; the constructors differ only in how interesting depended-on objects are
 * given.
 */
package merlin.util;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import merlin.EntryPointFactory;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.geometry.nmt.AModelObj;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class MerlinDepSnapshot extends DepSnapshot<MerlinData>
{
    /**
     * Rejects every Scenario, so traversal enters no Scenario child; ALL_SCENARIOS enters them
     * all.
     */
    public static final Predicate<? super Scenario> ACTIVE_SCENARIO = Filters.rejectAll();
    public static final Predicate<? super Scenario> ALL_SCENARIOS   = Filters.acceptAll();
    
    public MerlinDepSnapshot(MerlinData md,
                             Predicate<? super Scenario>  scenarios)
    {
        // Every depended-on object counts as interesting.
        this(md, scenarios, Predicates.alwaysTrue());
    }
    
    public MerlinDepSnapshot(MerlinData md,
                             Predicate<? super Scenario> scenarios,
                             Collection<?> interestingParents)
    {
        this(md, scenarios, accept(interestingParents));
    }
    
    public MerlinDepSnapshot(MerlinData md,
                             Predicate<? super Scenario>  scenarios, 
                             Predicate<Object> interestingDepOns)
    { 
        // Objects that are not Scenario always pass the child filter; only Scenario objects are
        // tested against scenarios.
        super(md, new Callback(md, obj->!(obj instanceof Scenario) || scenarios.test((Scenario)obj)), interestingDepOns);
    }
    
    private static record Callback(MerlinData d_data, Predicate<Object> childFilter) implements DepSnapshot.ICallback
    {
        @Override
        public Iterable<? extends Object> getChildren(Object obj)
        {
            // Objects that are not IMerlinObj are treated as leaves with no children.
            if (obj instanceof IMerlinObj)
            {
                return theUtil.filter(((IMerlinObj) obj).getChildren(), Object.class, childFilter);
            }
            return Collections.emptyList();
        }

        @Override
        public boolean isSkippable(Class<? extends Object> clazz)
        {
            // True for unit, geometry and model classes and their subtypes.
            return     (UnitDouble.class).isAssignableFrom(clazz) 
                    || (Unit.class).isAssignableFrom(clazz) 
                    || (IGeom.class).isAssignableFrom(clazz) 
                    || (IGeomNode.class).isAssignableFrom(clazz) 
                    || (IElemSource.class).isAssignableFrom(clazz) 
                    || (IPropsSrc.class).isAssignableFrom(clazz) 
                    || (Model.class).isAssignableFrom(clazz) 
                    || (AModelObj.class).isAssignableFrom(clazz)  
            ;
        }

        @Override public boolean getDomainRequiresAtLeastOne(Object o)
        {
            // True when EntryPointFactory reports a required domain type for o within this data.
            return (EntryPointFactory.get(o).getDomainRequiredType(d_data, o)!=null);
        }
    }
}
