/*
 * Groups an element, a property and the value it should take.
 */
package merlin.data.scenario;

import merlin.data.ICompElement;
import merlin.data.property.IDisplayProp;

/**
 * ScenarioRoot.setActive collects these and writes them into the default scenario only after
 * clearing it.
 */
record ObjPropVal(ICompElement obj, IDisplayProp prop, Object val) {}
