/*
 * Models an axis-aligned box region with a name, visibility, enabled flag and tags, keeping a JSON
 * description of it for export. The box is the single piece of geometry: it feeds the JSON text,
 * the drawn outline and faces, the XY area property and the geometry node. The constructor,
 * setName and setGeom each rebuild the cached JSON after changing the box or name. restoreFrom
 * copies that text instead of rebuilding it. Property access goes through the shared PROP_TYPES
 * table, and each setter raises change events only when the value actually differs.
 */
package merlin.data;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;

public class MeasurementRegionObj extends NamedMerlinObj implements ICompElement, Cloneable, IRestorable, IMerlinGeomSrc, IGetJson, IDirectDependent<MerlinData>
{
    static final long serialVersionUID = 1;
    
    /**
     * Area is derived from the box and only appears in getProperty; setProperty ignores it, so it
     * cannot be written.
     */
    public static final DisplayProp<UnitDouble> MSR_AREA = DisplayProps.build("MeasurementRegionObj.MSR_AREA", new UnitDouble(0.0, Geometry.AREA_UNIT), Intl.intl("Area"), "", 4).attrToProp();

    public static final PropertyDefs<MeasurementRegionObj> PROP_TYPES = 
            new PropertyDefs<>(MeasurementRegionObj.class, List.of(),
                    NamedMerlinObj.NAME,
                    MerlinData.VISIBILITY,
                    MerlinData.ENABLED,
                    MerlinData.TAGS,
                    MSR_AREA);
    
    /**
     * Runs once at class load, after PROP_TYPES exists, to register the enabled-flag wrapper and
     * tag dependencies on that table.
     */
    static
    {
        PROP_TYPES.markWrapperProps(MerlinData.ENABLED);
        TagsUtil.registerTagsDependency(PROP_TYPES);
    }

    private boolean d_visible = true, d_enabled = true;
    private Set<Tag> d_tags = Collections.emptySet();
    private AABox d_box;

    /**
     * Cached result of constructJson; it goes stale if d_box or the name changes without a
     * rebuild.
     */
    private String d_json;

    /**
     * Builds {"density-regions":[{"min":…,"max":…,"name":…}]}, a one-element list whose corner
     * values are the points' toString text rather than numeric arrays.
     */
    private void constructJson()
    {
        JSONObject obj1 = new JSONObject();
        obj1.put("min", d_box.getMin().toString());
        obj1.put("max", d_box.getMax().toString());
        obj1.put("name", getName());
        JSONArray list = new JSONArray();
        list.add(obj1);
        JSONObject obj2 = new JSONObject();
        obj2.put("density-regions", list);
        
        setJson(obj2.toJSONString());
    }

    private void setJson(String json)
    {
        d_json = json;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // If the stream carried no tags value, an empty set is substituted so getTags does not
        // hand back null after loading.
        in.defaultReadObject();
        if( d_tags == null )
            d_tags = Collections.emptySet();
    }
    
    public MeasurementRegionObj(AABox box, String name)
    {
        super(name);
        d_box = box;
        
        constructJson();
    }
    
    @Override
    public String getJson()
    {
        return d_json;
    }
    
    @Override
    public void setName(String name)
    {
        // The name is part of the JSON, so the cache is rebuilt before listeners hear of the
        // change.
        super.setName(name);
        constructJson();
        changedEvt();
    }
    
    @Override
    public void restoreFrom(Object obj)
    {
        // Calls the superclass setName so this class's override does not rebuild the JSON or fire
        // its own event; the saved JSON string is taken over instead.
        MeasurementRegionObj c = (MeasurementRegionObj)obj;
        pauseUpdates();
        super.setName(c.getName());
        d_box = c.d_box;
        d_visible = c.d_visible;
        d_enabled = c.d_enabled;
        setJson(c.d_json);
        d_tags = c.d_tags;
        // Both the general and topology events fire between pauseUpdates and resumeUpdates.
        changedEvt();
        changedEvt(MerlinData.TOPOLOGY);
        resumeUpdates();
    }

    @Override
    public Object getRestoreObj()
    {
        return clone();
    }

    @Override
    public MeasurementRegionObj clone()
    {
        return (MeasurementRegionObj)super.clone();
    }

    @Override
    public PropertyDefs<? extends ICompElement> getAllLocalProperties()
    {
        return PROP_TYPES;
    }
    
    @Override
    public Set<Object> getPropTypes(int options)
    {
        return PROP_TYPES.props();
    }
    
    @Override
    public <T> void setProperty( Object property, T value )
    {
        // Properties are matched by identity; MSR_AREA and unknown keys are ignored.
        if( property==NAME )
            setName((String)value );
        else if( property==MerlinData.VISIBILITY )
            setVisible((Boolean)value);
        else if( property==MerlinData.ENABLED )
            setEnabled((Boolean)value);
        else if( property==MerlinData.TAGS )
            setTags((Set<Tag>)value);
    }

    @Override
    public Object getProperty( Object property )
    {
        if( property==NAME )
            return getName();
        else if( property==MerlinData.VISIBILITY )
            return isVisible();
        else if( property==MerlinData.ENABLED )
            return isEnabled();
        else if( property==MSR_AREA )
            return getXYArea();
        else if( property==MerlinData.TAGS )
            return getTags();
        
        // Returned for any key not handled above, including properties this class does not define.
        return NOT_SUPPORTED;
    }

    public boolean isEnabled()
    {
        return d_enabled;
    }

    public void setEnabled(boolean enabled)
    {
        if( enabled != d_enabled )
        {
            d_enabled = enabled;
            // Disabling changes what isVisible reports, so the visibility channel is notified
            // along with the enabled one.
            changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
        }
    }

    public Set<Tag> getTags()
    {
        return d_tags;
    }

    public void setTags(Set<Tag> tags)
    {
        // Compares by set contents, so passing an equal but distinct set fires no event.
        if( Objects.equals(tags, d_tags) )
            return;

        d_tags = tags;
        changedEvt();
        
    }

    @Override
    public void setVisible(boolean visible)
    {
        if( visible==d_visible )
            return;
        d_visible = visible;
        changedEvt(MerlinData.VISIBILITY);
    }

    @Override
    public boolean isVisible()
    {
        // A disabled region reports itself as hidden even when its own visible flag is set.
        return (d_visible && d_enabled);
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props)
    {
        // Display properties are added in the same order as the primitives grouped below: twelve
        // edge entries, one per segment, then six face entries, one per box face.
        PropsBuilder gprops = new PropsBuilder();

        // edges
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        
        // faces
        Color translucentRed = new Color(255, 0, 0, 120);
        gprops.add(new IPrimProps.Face(translucentRed, null, 0));
        gprops.add(new IPrimProps.Face(translucentRed, null, 0));
        gprops.add(new IPrimProps.Face(translucentRed, null, 0));
        gprops.add(new IPrimProps.Face(translucentRed, null, 0));
        gprops.add(new IPrimProps.Face(translucentRed, null, 0));
        gprops.add(new IPrimProps.Face(translucentRed, null, 0));

        // compute geom
        AABoxGeom geom =  getMeasureAreaGeom();
        Point3d min = geom.min;
        Point3d max = geom.max;

        // p1–p4 walk the bottom face (z = min.z) and p5–p8 the top face directly above them, so
        // p1..p8 are the box's eight corners.
        Point3d p1 = geom.min;
        Point3d p2 = new Point3d(max.x, min.y, min.z);
        Point3d p3 = new Point3d(max.x, max.y, min.z);
        Point3d p4 = new Point3d(min.x, max.y, min.z);

        Point3d p5 = new Point3d(min.x, min.y, max.z);
        Point3d p6 = new Point3d(max.x, min.y, max.z);
        Point3d p7 = geom.max;
        Point3d p8 = new Point3d(min.x, max.y, max.z);

        List<LineSeg> lss = new ArrayList<>();

        // Bottom rectangle, then the four vertical edges, then the top rectangle: twelve segments
        // in total.
        lss.add(new LineSeg(p1, p2));
        lss.add(new LineSeg(p2, p3));
        lss.add(new LineSeg(p3, p4));
        lss.add(new LineSeg(p4, p1));

        lss.add(new LineSeg(p1, p5));
        lss.add(new LineSeg(p2, p6));
        lss.add(new LineSeg(p3, p7));
        lss.add(new LineSeg(p4, p8));

        lss.add(new LineSeg(p5, p6));
        lss.add(new LineSeg(p6, p7));
        lss.add(new LineSeg(p7, p8));
        lss.add(new LineSeg(p8, p5));

        List<IGeom> geoms = new ArrayList<>();
        geoms.addAll(lss); 
        // The filled box comes after the segments, matching the face entries added after the edge
        // entries.
        geoms.add(geom);

        IGeom result = GeomUtil.group(geoms);

        return new DisplayGeom(GeomNodeUtil.newNode(result), gprops);
    }

    @Override
    public void setGeom(IGeomNode node)
    {
        IGeom geom = node.flatten().getLocalGeom();
        // Any node that does not flatten to an axis-aligned box is ignored, leaving the region
        // unchanged and firing no event.
        if( !(geom instanceof AABoxGeom) )
            return;
            
        Point3d min = ((AABoxGeom)geom).min;
        Point3d max = ((AABoxGeom)geom).max;

        // update geometry
        d_box = new AABox(min, max);
        constructJson();
        changedEvt();
    }

    @Override
    public IGeomNode getGeom()
    {
        return GeomNodeUtil.newNode(getMeasureAreaGeom());
    }
    
    private AABoxGeom getMeasureAreaGeom() {
        return new AABoxGeom(d_box);
    }

    public UnitDouble getXYArea() {
        Unit unit = Geometry.AREA_UNIT;
        // Only X and Y extents count; e.g. min (0,0,0), max (2,3,5) gives 2 × 3 = 6 in AREA_UNIT.
        // An invalid box yields 0.
        if( d_box.isValid() ) {
            return new UnitDouble((d_box.getMaxX() - d_box.getMinX()) * (d_box.getMaxY() - d_box.getMinY()), unit);
        }
        else
            return new UnitDouble(0.0, unit);
    }

    public void takeDepSnapshot(DepList<MerlinData> deps)
    {
        PROP_TYPES.takeDepSnapshot(this, deps);
    }
}
