// Replacement for the maker's library class thunderheadeng.geometry.objs.node.AGeomNode (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs.node;

import java.util.Collection;
import java.util.Collections;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.IPropertySet;

/**
 * Base of geometry nodes holding a local transform, geometry and elements; subclasses give the
 * children and build their own kind in {@link #newNode}.
 */
public abstract class AGeomNode implements IGeomNode
{
    private static final long serialVersionUID = 1L;

    private final ITransform d_xform;
    private final IGeom d_geom;
    private final IPropertySet d_elements;

    protected AGeomNode(ITransform xform, IGeom geom, IPropertySet elements)
    {
        d_xform = xform != null ? xform : TransformUtil.IDENTITY;
        d_geom = geom;
        d_elements = elements != null ? elements : Elements.NONE;
    }

    @Override
    public ITransform getLocalTransform()
    {
        return d_xform;
    }

    @Override
    public IGeom getLocalGeom()
    {
        return d_geom;
    }

    @Override
    public IPropertySet getLocalElements()
    {
        return d_elements;
    }

    @Override
    public Collection<? extends IGeomNode> getChildren()
    {
        return Collections.emptyList();
    }

    @Override
    public abstract IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements,
            Collection<? extends IGeomNode> children);

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[xform=" + d_xform + ", geom=" + d_geom + ", children=" + getChildren().size() + "]";
    }
}
