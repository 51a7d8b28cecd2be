package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.egress.IEgressObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.TypedProps;
import merlin.data.tag.Tag;
import merlin.io.inferno.IInfernoComp;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

/**
 * Shared interface for egress components.
 */
public interface IEgressComp extends IEgressObj, IInfernoComp
{
    /**
     * EDGE and NON_MANIFOLD are the kinds of conflict reported by getConflicts.
     */
    public static enum ConflictType { EDGE, NON_MANIFOLD };

    /**
     * Model ID for components that are not boundary components.
     */
    public static final int MODELID_NON_BOUNDARY = 0;
    /**
     * Model ID for components that are boundary components.
     */
    public static final int MODELID_BOUNDARY = 1;
    
    /**
     * Any model IDs in the range [MODELID_CUSTOM_BEGIN, MAX_INT] should be guaranteed to be available
     * for use by external clients.  No guarantees are made about what model IDs in [0, MODELID_CUSTOM_BEGIN)
     * will point to.
     */
    public static final int MODELID_CUSTOM_BEGIN = 100;

    /**
     * TypedProp&lt;Set&lt;String&gt;&gt; for tag group names which will be present on the component in a safe version.  The set can be
     * return as immutable, so changes must be made using a new set and the setter.
     */
    public static final IPropertySet.Prop<Set<String>> OCC_TAGS = new IPropertySet.Prop("IEgressOccupiable.Tags", Collections.emptySet());

    /**
     * TypedProp&lt;Set&lt;String&gt;&gt; for tag group names which can be applied to the component safely.
     */
    public static final TypedProp<Set<String>> PREDEFINED_OCC_TAGS = TypedProps.buildGeneric("IEgressOccupiable.PredefTags", Set.class,
                                                                                              DisplayProps.emptySet(String.class)).attrToProp();

    /**
     * This flag is a scenario-supported display property and defaults to false.
     */
    public static final DisplayProp<Boolean> REFUGE_AREA = ((DisplayProps.Builder) DisplayProps.build("IEgressOccupiable.RefugeArea", false, Intl.intl("Refuge Area"),
                                                                                       Intl.intl("Specifies whether the component is considered a refuge area.")).attrMarkScenarioSupported()).attrToProp();

    /**
     * Tags which will be applied to occupants passing through this object.  Each tag may be ordinary or safe.
     */
    public static final IPropertySet.Prop<Set<Tag>> CUSTOM_OCC_TAGS = ((DisplayProps.Builder) DisplayProps.buildGeneric("IEgressOccupiable.CustomTags",
                                                                                                           Set.class,
                                                                                                           theUtil.emptySet(Tag.class),
                                                                                                           Intl.intl("Occupant Tags"),
                                                                                                           "<html>" +
                                                                                                           Intl.intl("Tags that are applied to occupants when they use the component.<br>" +
                                                                                                                     "For doors, the tags are applied when the occupant crosses the door. For <br>" +
                                                                                                                     "other components, the tags are applied when the occupant enters the space<br>" +
                                                                                                                     "and removed when the occupant exits the space.")).attrMarkScenarioSupported()).attrToProp();

    /**
     * Return the color of this component.  Opening colors might not be customized, although
     * this method should return a valid color for use.
     */
    Color getColor();

    /**
     * Set the color of this component.
     */
    void setColor(Color c);

    /**
     * Return the opacity of this component.  Opening colors might not be customized, although
     * this method should return a valid opacity in the range [0,1].
     */
    float getOpacity();

    /**
     * Set the opacity of this component.
     */
    void setOpacity(float opacity);

    /**
     * Query connectors (incl. doors) for this component.
     * @param connectors on output, contains all connectors/doors for this component.
     */
    void getConnectors(Collection<? super IEgressConnector> connectors);

    /**
     * Query the list of component properties that are considered conflicting, allowing
     * duplicates.  A zero length collection means no conflicts detected.
     * @return collection of pairs, where the element in the pair (other than the first)
     * collides with this component. First element of pair is the component
     * (not necessarily an area/opening) while the second element is the type
     * of error.
     */
    Collection<Pair<IEgressComp, ConflictType>> getConflicts();

    /**
     * @return true if this component is enabled, false if not.  Disabled components are ignored.
     */
    boolean isEnabled();
    
    /**
     * Point for VertexAlg to test if a line starting from it can see the target vertex.  Usually
     * this is just a centroid, but that does not work correctly for doors, for example.
     */
    Point3d astarGetTestPoint();

    /**
     * This returns the set of Tag names that are expected to be occupant tags.  It does not
     * check that the tags still exist, for instance.
     */
    Set<String> getOccTags();
    
}
