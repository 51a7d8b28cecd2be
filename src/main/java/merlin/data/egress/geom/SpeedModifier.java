/*
 * Describes how occupant speed is changed in a room as a pair of a Type and a variant value. The
 * Type decides how the value is applied, and its isBlocking predicate decides when a value stops
 * movement. Each Type also holds labels, its matching inferno.data2 type, a unit-type code and
 * optional named special values. newValForType gives a starting value for a freshly chosen type.
 * equals and hashCode depend on both type and value, and IDENTITY, also exposed as DEFAULT, is a
 * factor of 1.
 */
package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.gui.guiUtil;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;

/**
 * Alters the speed of occupants traveling in rooms.
 *
 */
public class SpeedModifier implements Serializable
{
    static final long serialVersionUID = 9023722890099195129L;
    
    /**
     * Names a special value for display. For example, LIMIT gives positive infinity the localized
     * alias "disabled" together with an HTML note.
     */
    public static final class ValueAlias
    {
        public final UnitDouble value;
        public final String alias;
        public final String description;
        
        public ValueAlias(UnitDouble value, String alias, String description)
        {
            this.value = value;
            this.alias = alias;
            this.description = description;
        }
    }
    
    public static enum Type
    {
        /**
         * A factor of exactly 0.0 blocks movement, while 0.5 only halves the speed. CONSTANT never
         * blocks.
         */
        FACTOR(Intl.intl("Speed Modifier"),
                Intl.intl("Multiplies the occupant's speed by a factor."), inferno.data2.SpeedModifier.Type.FACTOR,
                11, f -> f.getRawValue() == 0.0),
        CONSTANT(Intl.intl("Speed Constant"), Intl.intl("Sets the occupant's speed to a constant value."),
                inferno.data2.SpeedModifier.Type.CONSTANT,
                5, Predicates.alwaysFalse()),
        /**
         * A limit of 0.0 blocks. Its alias maps an infinite limit to the word "disabled", and an
         * infinite limit caps nothing.
         */
        LIMIT(Intl.intl("Speed Limit"), Intl.intl("Sets a maximum speed for the occupant."),
                inferno.data2.SpeedModifier.Type.LIMIT,
                5, s -> s.getRawValue() == 0.0,
                
                new ValueAlias(new UnitDouble(Double.POSITIVE_INFINITY, SIUS.unit(5)), disabled(), "<html>" +
                        String.format(Intl.intl("NOTE: Enter a value of <b>%s</b> to disable the speed limit."), disabled()))
                );

        public final String name;
        public final String shortDesc;
        public final inferno.data2.SpeedModifier.Type itype;
        /**
         * The code passed to SIUS when a value is built. CONSTANT and LIMIT use 5, matching the
         * SIUS.newud calls in newValForType.
         */
        public final int valueUnitType;
        /**
         * When no aliases are passed, the varargs give an empty array, so FACTOR and CONSTANT have
         * a length-0 array, never null.
         */
        public final ValueAlias[] valueAliases;
        public final Predicate<UnitDouble> isBlocking;

        private Type(String desc, String shortDesc, inferno.data2.SpeedModifier.Type itype, int iValueUnitType,
                Predicate<UnitDouble> isBlocking, ValueAlias... aliases)
        {
            this.name = desc;
            this.shortDesc = shortDesc;
            this.itype = itype;
            this.valueUnitType = iValueUnitType;
            this.isBlocking = isBlocking;
            this.valueAliases = aliases;
        }
        
        /**
         * Only CONSTANT counts as a moving walkway.
         */
        public boolean isMovingWalkway()
        {
            return this == CONSTANT;
        }

        /**
         * Called while the LIMIT constant is built, and looked up again through Intl on each call.
         */
        private static String disabled()
        {
            return Intl.intl("disabled");
        }
    }

    /**
     * By default the filter accepts every Type.
     */
    public static final IPropertySet.Prop<Predicate<Type>> PROP_TYPE_FILTER = new IPropertySet.Prop<>(
            "SpeedModifier.TYPE_FILTER", Predicates.alwaysTrue());

    public static final SpeedModifier IDENTITY = new SpeedModifier(Type.FACTOR,
            new ConstVariant<>(new UnitDouble(1.0, Unit.ONE)));

    public static final SpeedModifier DEFAULT = IDENTITY;
    
    public final Type type;
    public final IVariant<UnitDouble> value;
    
    /**
     * No null checks are made here, but equals and hashCode call methods on value, so value must
     * be non-null for them.
     */
    public SpeedModifier(Type type, IVariant<UnitDouble> val)
    {
        this.value = val;
        this.type = type;
    }
    
    public boolean isBlocking(UnitDouble value)
    {
        return type.isBlocking.test(value);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        return obj == this || obj instanceof SpeedModifier && ((SpeedModifier)obj).type == type &&
                ((SpeedModifier)obj).value.equals(value);
    }
    
    @Override
    public int hashCode()
    {
        // Because + binds tighter than ^, this computes the constant XOR (type hash + value hash),
        // not (constant XOR type hash) + value hash.
        return 0xf3ee432 ^ type.hashCode() + value.hashCode();
    }

    public boolean isMovingWalkway()
    {
        return type.isMovingWalkway();
    }

    /**
     * FACTOR starts at dimensionless 1.0, and CONSTANT and LIMIT start at 1.0 in unit type 5. An
     * unmatched type fails the assert when assertions are on and otherwise returns null.
     */
    public static IVariant<UnitDouble> newValForType(Type type)
    {
        switch(type)
        {
            case FACTOR:
                return new ConstVariant<>(new UnitDouble(1.0, Unit.ONE));
            case CONSTANT:
                return new ConstVariant<>(SIUS.newud(1.0, 5));
            case LIMIT:
                return new ConstVariant<>(SIUS.newud(1.0, 5));
            default:
                assert false;
                return null;
        }
    }

    @Override
    public String toString()
    {
        // The "%s %s" pattern goes through Intl so a translation can reorder the parts. An example
        // result is "Speed Limit" followed by the described value.
        return String.format(Intl.intl("%s %s"), type.name,
                VariantUtil.describeVariant(value, guiUtil::format));
    }
}
