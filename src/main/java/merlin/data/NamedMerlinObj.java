/*
 * Base object that holds a name, announces name changes, and gives subclasses hash and equality
 * helpers based on that name.
 */
package merlin.data;

import java.util.Objects;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.util.MerlinUtil;

import thunderheadeng.util.theUtil;

/**
 * Basic Merlin obj with a name 
 *
 */
public class NamedMerlinObj extends AMerlinObj implements INamed
{
    static final long serialVersionUID = 1;

    public static final DisplayProp<String> NAME = DisplayProps.build("NamedMerlinObj.NAME", "", Intl.intl("Name"), "").attrToProp();

    private String d_name;
    
    public NamedMerlinObj()
    {
        this("");
    }
    
    public NamedMerlinObj(String name)
    {
        d_name = name;
    }
    
    /**
     * Builds 31 × 7 + hash(name), so objects equal by surrogateEqualsHelper get the same value.
     */
    protected int surrogateHashCodeHelper()
    {
        int hash = 7;
        hash = 31 * hash + theUtil.hashCode(getName());
        return hash;
    }
    
    protected boolean surrogateEqualsHelper(Object obj)
    {
        if( obj == this )
            return true;
        
        if( !(obj instanceof NamedMerlinObj) )
            return false;
        
        NamedMerlinObj nobj = (NamedMerlinObj)obj;
        
        // Objects.equals lets two null names compare equal without throwing.
        return Objects.equals( getSetName(), nobj.getSetName() );  // account for null String (non-naming object)
    }

    @Override
    public String getName()
    {
        return d_name;
    }
    
    public String getSetName()
    {
        return d_name;
    }

    @Override
    public void setName(String name)
    {
        // A change event fires on every call, even when the new name equals the old one.
        d_name = name;
        changedEvt();
    }

    @Override
    public boolean isSetNameSupported()
    {
        // Renaming is allowed only when MerlinUtil says the object is not a root.
        return MerlinUtil.isNonRoot(this);
    }

    @Override
    public String toString()
    {
        return (super.toString() + ": " + d_name);
    }
}
