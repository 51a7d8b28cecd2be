package merlin.data.scenario;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.Icon;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.ColorIcon;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Property;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/** Class used to store a set of property overrides for individual elements. */
public class Scenario extends NamedMerlinObj
    implements ICompElement, IRestorable, ICyclicSurrogate, IDirectDependent<MerlinData>
	{
	private static final long serialVersionUID = 1L;

	public static final String              DEFAULT_NAME     = Intl.intl("Default");

    public static final int                 BAR_HEIGHT          = 16; // Width + Height of the color box shown for each one
	public static final int                 BAR_WIDTH           = 4;

	public static final DisplayProp<String> DESCRIPTION 	 = DisplayProps.build("DESCRIPTION", "", Intl.intl("Description"), "")
																				    .attrToProp();
	public static final DisplayProp<Color>  PROP_COLOR 		 = DisplayProps.build("Scenario.COLOR", Color.class, Color.ORANGE, Intl.intl("Color"), "")
																					.attrToProp();
	public static final DisplayProp<Map<ICompElement, Map<Object, Object>>> OBJ_VALUES = DisplayProps.buildGeneric("OBJ_VALUES", Map.class,
	                                                                                                              theUtil.emptyMap((ICompElement) null, (Map<Object, Object>) null), Intl.intl("Description"), "")
	                                                                                                            .attrCloneValue(Scenario::cloneObjValues)
	                                                                                                            .attrToProp();
	private static final PropertyDefs<Scenario> PROPS = new PropertyDefs<>(Scenario.class, List.of(), 
                                                                           NamedMerlinObj.NAME, DESCRIPTION, PROP_COLOR, OBJ_VALUES);

	private boolean d_isDefault 	    = false;
	private String d_description        = "";		// Any arbitrary description text

	private Color d_color 			= Color.ORANGE;	// The user can specify a color for each scenario

    // Customizations: per object, the properties that have a custom value in this scenario
	@SkipDep
	private Map<ICompElement, Map<Object, Object>> d_objValues = new LinkedIdentityHashMap<>();
	
	private static final DepCallback<MerlinData, Scenario, Set<ICompElement>, ICompElement> OBJ_VALUES_CALLBACK =
	        new DepCallback<>(DLink.WEAK, ICompElement.class,
	                          (mediator, source, val) -> val.stream(),   //  Stream references
	                          null,
	                          new DepCallback.IReplaceDep<MerlinData, Scenario, Set<ICompElement>, ICompElement>() {
	                              @Override
	                              public Set<ICompElement> get(MerlinData mediator, Scenario source) {
	                                  throw new UnsupportedOperationException();
	                              }

	                              @Override
	                              public void insertUndoEntry(MerlinData mediator, Scenario src, ICompElement ref) {
	                                  // The undo keeps the element's whole value map, so undoing
	                                  // the removal brings back every override for that element at
	                                  // once.
	                                  Map<Object, Object> prevVals = src.d_objValues.getOrDefault(ref, Collections.emptyMap());
	                                  if (prevVals.isEmpty()  ) {
	                                      // An empty result means the element is not in the map,
	                                      // which the current dependency rules out; the assert
	                                      // flags it and the method returns without adding an undo
	                                      // entry.
	                                      assert(false); return; // has to be there since the dep is still current
	                                  }

	                                  Runnable undo = () -> {                src.d_objValues.put(ref, prevVals); src.changedEvt(OBJ_VALUES); };
	                                  Runnable redo = () -> {                src.clearObjValues(ref);                                        };
	                                  Undo.insertEntry(mediator, new Undo.CustomOp(undo, redo));
	                              }
	                              @Override
	                              public void set(MerlinData mediator, Scenario src, Set<ICompElement> val) {
	                                  throw new UnsupportedOperationException();
	                              }

	                              @Override
	                              public Set<ICompElement> replace(MerlinData md, Scenario src, Set<ICompElement> val,
	                                                               ICompElement old, ICompElement replacement) {
	                                  throw new UnsupportedOperationException();
	                              }

	                              @Override
	                              public void replaceDependency(MerlinData md, Scenario src, ICompElement old,
	                                                            ICompElement replacement) {
	                                  // A replaced element does not inherit the overrides: they
	                                  // are dropped, not moved onto the replacement.
	                                  src.clearObjValues(old);
	                              }
	                          });

	/* ***************************
	 * 
     *  Construction
     *  
	 * ***************************/
	
		protected Scenario() {
		    // The default scenario gets the localized default name and dark gray. The midrange
		    // color picked by the delegated constructor is replaced.
		    this(DEFAULT_NAME);
		    d_isDefault = true;
		    d_color = Color.DARK_GRAY;
		}
		
		public Scenario(String name) {
			super(name);
			d_color = theUtil.newMidrangeColor();
		}

        public Icon newDecaratorIcon() {
            // The default scenario shows a fully transparent box of the same size, so its row
            // stays aligned with the others.
            return isDefault() ? new ColorIcon(new Color(0, 0, 0, 0), BAR_WIDTH, BAR_HEIGHT, 0 )
            		           : new ColorIcon(getColor(), 		      BAR_WIDTH, BAR_HEIGHT, 0 );        	
        }

        private void readObject(ObjectInputStream ois)
                throws ClassNotFoundException, IOException {
            
            ois.defaultReadObject();

            // Older serialized data may have no color. Only non-default scenarios get a random
            // one; the default one stays null here.
            if ( !isDefault() && d_color == null )
                d_color = theUtil.newMidrangeColor();
        }

	// Property keys
		
		private static Object key(IDisplayProp<?> prop) { return prop.getKey(); }
		/**
		 * Accepts either a display prop or a raw key; anything that is not an IDisplayProp is used
		 * as the key itself.
		 */
		private static Object key(Object prop)          { return (prop instanceof IDisplayProp dprop) ? key(dprop) : prop; }
	
	// Copiable
		
		@Override
		public Scenario clone() {
			Scenario clone = (Scenario) super.clone();
			
			// A clone of the default scenario is an ordinary scenario with no overrides. This
			// keeps exactly one default and never copies the default's entries.
			if ( clone.d_isDefault ) 	{ clone.d_isDefault = false; clone.d_objValues = new LinkedIdentityHashMap<>(); }
			else                    	  clone.d_objValues = cloneObjValues(d_objValues);

			return clone;
		}

	// IRestoreable
	
		@Override
		public Object getRestoreObj() {
			// The restore snapshot keeps d_isDefault as it is, unlike clone().
			Scenario clone = (Scenario) super.clone();
	
			clone.d_objValues = cloneObjValues(d_objValues);
			
			return clone;
		}
	
		@Override
		public void restoreFrom(Object obj) {
			if ( obj instanceof Scenario scenario ) {
				// Updates are paused so the three setters are applied as one change.
				pauseUpdates();
				
					d_isDefault = scenario.d_isDefault;
					setDescription(scenario.d_description);
					setColor      (scenario.d_color);					
					// The snapshot's map is taken by reference. Reusing the same snapshot for a
					// second restore would share its inner maps with this scenario.
					setObjValues  (scenario.d_objValues);
				
				resumeUpdates();
			}		
		}
	
	// Cloning/Restore Utilities
	
		// Copies the outer map and each per-object value map
		private static Map<ICompElement, Map<Object, Object>> cloneObjValues(Map<ICompElement, Map<Object, Object>> values) {
			LinkedIdentityHashMap<ICompElement, Map<Object, Object>> newValues = new LinkedIdentityHashMap<>(values);
			
			newValues.replaceAll((key, map) -> new LinkedHashMap<>(map));
			return newValues;
			
		}

	// Scenarios
		@Override
		public boolean getScenariosSupported() { return false; }

    // Modification
        @Override
        public boolean isSetNameSupported() {
        	// The default scenario can never be renamed, whatever the superclass allows.
        	return super.isSetNameSupported() && !isDefault();
        } //cannot alter the name of the default one

		/** Change or add a custom display prop */
		protected <T> boolean setObjValue(ICompElement obj, IDisplayProp<T> prop, T value) {
			return setObjValueImpl(obj, key(prop), value);
		}
		
		private <T> boolean setObjValueImpl(ICompElement obj, Object     key, T value) {
			Map<Object, Object> objVals = d_objValues.computeIfAbsent(obj, (o) -> new LinkedHashMap<>());
			
			// Adding a value to a newly created empty map counts as a change even when the value
			// equals null. This is because the element is now listed as customized.
			boolean modified = objVals.isEmpty(); // Creating a list with nothing in is a modification
			
			Object old = objVals.put(key, value);
	        
			// Otherwise it is a change only when the value differs from the old one. With no old
			// key, old is null, so putting null into a non-empty map reports no change.
			modified = modified || !Objects.equals(old, value);
	        
	        if ( modified ) changedEvt(OBJ_VALUES);
	        return modified;
		}

		/** Clears a custom prop value */
		protected <T> boolean clearObjValue(ICompElement obj, IDisplayProp<T> prop)
		    { return clearObjValues(obj, Collections.singleton(prop));}
		
		/** Clears a set of custom properties */
		protected boolean clearObjValues(ICompElement obj, Set<? extends IDisplayProp<?>> props) {
		    // An empty set is never a change and fires no event.
		    if ( props.isEmpty() ) return false;
		    
		    Map<Object, Object> objVals = d_objValues.get(obj);
		    if ( objVals == null ) return false;
		    
            // Props are mapped to their keys before removal. An element whose last override is
            // removed is dropped from the outer map, so isOverridden(obj) stays false for it.
            if ( objVals.keySet().removeAll(theUtil.map(props, Scenario::key)) ) {
                if (objVals.isEmpty()) d_objValues.remove(obj);
				changedEvt(OBJ_VALUES);
				return true;
            }
            return false;
		}
		
		/** Clears the custom properties associated with a particular element */
		protected boolean clearObjValues(ICompElement obj) {
		    if ( d_objValues.remove(obj) != null ) {
				changedEvt(OBJ_VALUES);
		        return true;
		    }
		    return false;
		}
		
		/** Is there a custom value for the given object property? (this can be a plain Object prop or ScenarioProp, it's up to the caller) */
		protected <T> boolean isObjValueDefined(ICompElement obj, Object prop) {
			return d_objValues.getOrDefault(obj, Collections.emptyMap()).containsKey(key(prop));
		}

        /** Is there a custom value for the given object property? (this can be a plain Object prop or ScenarioProp, it's up to the caller) */
		public boolean isOverridden(ICompElement obj, Object prop) {
			return isObjValueDefined(obj, prop);
		}
		
        /** Is there any custom value associated with this object? */
        public boolean isOverridden(ICompElement obj) {
            return d_objValues.containsKey(obj);
        }

		/** Get the Property object for an object's custom property, if the override is not set up then we return NotSupported  */ 
		public <T> Property<T> getObjValue(ICompElement obj, IDisplayProp<T> prop) {
			Map<Object, Object> vals = d_objValues.get(obj);
			if ( vals == null ) return Property.notSupported();
			
			Object key = key(prop);
			
			if ( vals.containsKey(key) )
			     return Property.of( (T) vals.get(key) );
			else return Property.notSupported();
		}
		
		/** Clears all customization in this Scenario */
		protected <T> void clearAllObjValues() {
			// An event fires only when there was at least one override.
			boolean modified = !d_objValues.isEmpty();
			
			d_objValues.clear();
			
			if ( modified ) changedEvt(OBJ_VALUES);
		}
		
	    public final boolean isDefault() { return d_isDefault;	}
	
	// IHasProperties 

		@Override
		public PropertyDefs<Scenario> getAllLocalProperties() {
			return PROPS;
		}

		@Override
		public Set<Object> getPropTypes(int options)  {
			return PROPS.props();
		}

	// Accessors
        
        public void setDescription(String desc) {
            // Throws if desc is null, since equals is called on the current text.
            if ( d_description.equals(desc) ) return;
            d_description = desc;
            changedEvt(DESCRIPTION);
        }
        
        public String getDescription() {
            return d_description;
        }
        
        public void setColor(Color c) {
            // d_color may be null for a default scenario read from older data; the comparison
            // accepts null on either side.
            if ( Objects.equals(d_color, c) ) return;
            d_color = c;
            changedEvt(PROP_COLOR);
        }
        
        public Color getColor() {
            return d_color;
        }
        
        private void setObjValues(Map<ICompElement, Map<Object, Object>> values) {
            // No event fires when the maps are equal; equality compares keys and values, not map
            // identity.
            if ( d_objValues.equals(values) ) return;
            d_objValues = values;
            changedEvt(OBJ_VALUES);
        }
        /** Returns all elements we have customized using this scenario. */
        public Set<ICompElement> getCustomizedObjects() { return Collections.unmodifiableSet(d_objValues.keySet()); }
        
        public Stream<? extends IDisplayProp<?>> streamCustomProps(ICompElement obj) {
            Map<Object, Object> vals = d_objValues.getOrDefault(obj, Collections.emptyMap());
            if ( vals.isEmpty() ) return Stream.empty();
            
            return vals.keySet().stream()
                    .map(    key -> getPropForKey(obj, key))
                    .filter(prop -> prop != null);
        }
        
        private IDisplayProp<?> getPropForKey(ICompElement obj, Object key) {
            // Keys the element no longer defines, or whose prop cannot act as a scenario prop,
            // give null and are filtered out by callers.
            Object prop = obj.getAllLocalProperties().getProp(key);
            if ( prop == null ) return null;
            
            return (IDisplayProp<?>) ScenarioUtil.asScenarioProp(prop).orElse(null);
        }
        
         public Stream<Pair<IDisplayProp<?>, Object>> streamCustomVals(ICompElement obj) {
            Map<Object, Object> vals = d_objValues.getOrDefault(obj, Collections.emptyMap());
            if ( vals.isEmpty() ) return Stream.empty();
            
            return vals.entrySet().stream()
                    .map(entry -> {
                        Object val = entry.getValue();
                        IDisplayProp<?> prop = getPropForKey(obj, entry.getKey());
                        // Entries whose key no longer maps to a prop are skipped, not reported.
                        return (prop != null) ? new Pair<IDisplayProp<?>, Object>(prop, val) : null;
                    })
                    .filter(pair -> pair != null);

        }

	// IFHasProps
		@Override
        public <T> void setProperty(Object property, T value) {
		        // Props are matched by identity. OBJ_VALUES and unknown props are ignored here,
		        // because overrides change only through the setObjValue family.
		        if ( property == DESCRIPTION              ) setDescription( (String) value );
		    else
		    if ( property == NAME                         ) setName       ( (String) value );
		    else
		    if ( property == PROP_COLOR                   ) setColor      ( (Color)  value );
		}
	
		@Override
		public Object getProperty(Object property) {
		        if ( property == DESCRIPTION              ) return getDescription();
		    else
		    if ( property == NAME                         ) return getName();
		    else 
		    if ( property == PROP_COLOR                   ) return getColor();
		    
			// OBJ_VALUES is not readable through this method.
			return NOT_SUPPORTED;
		}
	
		
	// ICyclicSurrogate
		
        public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
            if ( comparable instanceof Scenario other) 
				return this.getSetName().equals(other.getSetName());
            return false;
        }

		public void takeDepSnapshot(DepList<MerlinData> deps) {
			// Registers every customized element as a weak reference, so removing or replacing an
			// element clears its overrides through OBJ_VALUES_CALLBACK.
			deps.add(this, d_objValues.keySet(), OBJ_VALUES_CALLBACK);
			
			for ( Map.Entry<ICompElement, Map<Object, Object>> entry : d_objValues.entrySet() ) {
				ICompElement         obj     = entry.getKey();
				Map<Object, Object>  values  = entry.getValue();
				PropertyDefs         props   = obj.getAllLocalProperties();

				for ( Map.Entry<Object, Object> valEntry : values.entrySet() ) {					
					Object val = valEntry.getValue();
					IDisplayProp<?> prop = getPropForKey(obj, valEntry.getKey());
				    if ( prop != null )
				        props.streamDependencies(obj, prop.asProp())
						     .forEach( dep -> takeDepSnapshot(deps, obj, (IDisplayProp) prop, (DepCallback) dep, val) );
				}
			}
		}
		
		/** When we add a dep to a scenario for a property, we have to wrap the set value dep in such a way that when we set the property we apply it to the scenario */
		private <SrcT extends ICompElement, ValT, RefT> void takeDepSnapshot(DepList<MerlinData> deps, SrcT source, IDisplayProp<ValT> prop, 
															     DepCallback<MerlinData, SrcT, ValT, RefT> dep, ValT scenarioVal) {
			// Keeps the original dependency's replace step so a reference held inside the
			// scenario's value can still be swapped for its replacement.
			DepCallback.ReplaceDependencyVal<MerlinData, SrcT, ValT, RefT> replace = dep.replDep()::replace;

			// Wraps the element's own dependency so that reads, writes and undo entries go to this
			// scenario's override instead of the element's live property. The refs, link type and
			// replace filter stay those of the original dependency.
			DepCallback<MerlinData, SrcT, ValT, RefT> wrappedDep = new DepCallback<>(dep.link(), dep.refType(),
			        dep.streamRefs(), dep.getReplFilter(), new DepCallback.ReplaceDep<>(
					(md, src) -> {
						// The override is read back from the scenario; while the dependency is
						// current the key is present, so the property is supported.
						Property<ValT> val = getObjValue(src, prop);
						assert(val.isSupported());
						// will have a real value because the dependency is current
						return val.orElse(null);
					},
					(md, src, ref) -> {
						// Undo restores the scenario value captured when the snapshot was taken,
						// not the element's own value.
						Undo.insertEntry(md, new ScenarioPropRestore<>(this, src, prop, scenarioVal));
					}, 
					(md, src, newVal)  -> setObjValue(src, prop, newVal),
					replace // the ref we have can still be replaced properly 
					));
			// The value handed to the dependency list is the stored override, because that value
			// is never pushed into the element.
			deps.add(source, scenarioVal, wrappedDep); // the val is never pushed into the scenario so its dep is the provided field val
		}
		
		@Override
		public String toString() { return getName(); }

		/** An undo operation that can restore a custom property value back to its restore value. 
		 *  Its perform method returns a new restore op with that value being the current actual value of the custom property. */
		private record ScenarioPropRestore<SrcT extends ICompElement, ValT> (Scenario scenario, SrcT src, IDisplayProp<ValT> prop, ValT restoreVal) 
		                                implements Undo.UndoOp
		{
			
			@Override
			public boolean isMajor() { return true; }
			
			@Override
			public Undo.UndoOp perform() {
				// Reads the current override before overwriting it, so the returned op can undo
				// this step. If no override exists, the property's default value is used as the
				// next restore value.
				Property<ValT> newRestoreVal = scenario.getObjValue(src, prop);
				assert(newRestoreVal.isSupported());
				scenario.setObjValue(src, prop, restoreVal);
				// Each perform returns its inverse, so undo and redo alternate between the two
				// values.
				return new ScenarioPropRestore<>(scenario, src, prop, newRestoreVal.orElse(prop.asProp().defVal));
			} 
			 
		}
	}
