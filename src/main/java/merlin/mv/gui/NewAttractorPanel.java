/*
 * Builds a Swing form that edits the properties of one AttractorBuilder, stacked as sections for
 * location, rank and behavior, waiting, which occupants react, awareness, influence, and a Create
 * button. updateFromProps copies each property into its field and shows or hides rows to suit the
 * chosen behavior and awareness. updateToProps copies each field back into the builder. The
 * d_pauseUpdateTo flag is raised for the whole fill, so a write-back that fires during a fill does
 * nothing. Editors not created through the base class init helpers get explicit listeners at the
 * end of the constructor, and editors registered by addValueEditor are kept in d_valEditors so
 * both update methods include them.
 */
package merlin.mv.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JSeparator;

import merlin.Intl;
import merlin.builders.AttractorBuilder;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.IAttractorTime;
import merlin.data.property.IDisplayProp;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.AttractorBehaviorChooser;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.RoomChooser;
import merlin.gui.guiUtil;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.value.UDVarEditor;
import merlin.gui.value.VariantButton;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * Edit panel for {@link Attractor}s.
 */
public class NewAttractorPanel extends APropEditPanel<AttractorBuilder> {
    private static final long serialVersionUID = 1L;

    /** The panel containing the location for the attractor. */
    private final guiPanel d_locPnl;

    /** Separator between location and other attractor fields. */
    private final JSeparator d_locSep;

    /** Field for editing the rank of the attractor. */
    private final guiIntField d_rankFld;

    /** Combo box to select the attractor's {@link Behavior}. */
    private final MerlinComboBox<Behavior> d_behaviorsCB;

    /** Checkbox to indicate if this attractor must be completed before occupant frees up. */
    private final guiCheckBox d_requiresCompletionCB;

    /** Label for the length of time an occupant waits at the attractor. */
    private final guiLabel d_waitTimeLbl;

    /** Field for the length of time an occupant waits at the attractor. */
    private final CompactDistributedValPnl d_waitTimeFld;

    /** Label for the wait radius. */
    private final guiLabel d_waitRadiusLbl;

    /** Field for the wait radius. */
    private final MerlinUDF d_waitRadiusFld;

    /** Separator after the wait section. */
    private final JSeparator d_waitSep;

    /**
     * Editor for the occupant tags that will consider this attractor, that is, 
     * these occupant tags will react to the attractor.
     */
    private final IValEditor<ObjsFilter<String>> d_allowedOccTagsEd;

    /** Chooser for how quickly nearby occupants will react to this attractor. */
    private final IValEditor<IAttractorTime> d_considerationTimeFld;

    /** 
     * Whether occupants will remember the attractor after they have been outside awareness.
     */
    private final guiCheckBox d_considerationPastAwarenessCB;

    /** Combo box to select how occupants will become aware of this trigger. */
    private final guiComboBox<Attractor.Awareness> d_awarenessCB;

    /** Label for chooser for the radius around the attractor to consider. */
    private final guiLabel d_radiusLbl;

    /** Field for the radius around the attractor to consider. */
    private final MerlinUDF d_radiusFld;

    /** Label for the rooms choosers. */
    private final guiLabel d_roomsLbl;

    /** Chooser for the rooms in which occupants are aware of the attractor. */
    private final RoomChooser d_roomsChooser;

    /** Field where the user may edit the influence that this attractor has over occupants. */
    private final VariantButton<UnitDouble> d_influenceFld;

    /** Combo box to select factors for which the attractor influence is based. */
    private final guiComboBox<Attractor.InfluenceFrom> d_influenceFromCB;

    /** Label for {@link #d_influenceFromCB}. */
    private final guiLabel d_influenceFromLbl;

    /** Checkbox for whether attractor makes occupant demands ignore occupant susceptibility. */
    private final guiCheckBox d_ignoreOccSusc;

    /** 
     * Suppresses writing to the props while the fields are being filled from them.
     */
    private boolean d_pauseUpdateTo;

    /** The value editors added with {@link #addValueEditor}, paired with their properties. */
    private final List<Pair<IPropertySet.Prop<?>, IValEditor<?>>> d_valEditors =
            new ArrayList<>();

    /**
     * Builds every field, lays them out in section panels in a fixed top-to-bottom order, and
     * attaches the remaining change listeners only after all fields and sections exist.
     */
    public NewAttractorPanel(final MerlinData md) {
        super(
                Attractor.RANK,
                Attractor.INFLUENCE_RADIUS, Attractor.BEHAVIOR,
                Attractor.WAIT_TIME, Attractor.WAIT_RADIUS, Attractor.ATTR_INFLUENCE,
                Attractor.AWARENESS, Attractor.ATTR_INFLUENCE_FROM,
                Attractor.REMEMBER_OUTSIDE_AWARENESS, Attractor.OCC_REACT_TIME,
                Attractor.REQUIRES_COMPLETION, Attractor.IGNORE_OCC_SUSC,
                Attractor.OCC_TAG_FILTER, Attractor.AWARENESS_COUNT, Attractor.AWARENESS_TIME);
        // Shorthand used for most row labels below: the first argument is the label text and the
        // second is its description.
        final BiFunction<String, String, guiLabel> lbl =
                (desc, tt) -> guiUtil.lbl(desc, tt);

        d_rankFld = initValueField(new guiIntField());
        d_behaviorsCB = initComboBox(new AttractorBehaviorChooser(md));

        d_requiresCompletionCB = initButton(
                new guiCheckBox(Attractor.REQUIRES_COMPLETION.name));
        d_requiresCompletionCB.setToolTipText(
                guiUtil.encodeToHtmlLabel(Attractor.REQUIRES_COMPLETION.desc));

        // Wait time is entered as a distributed value in seconds, with a range built by
        // UnitDoubleVR.above with 0.0. It is not passed through an init helper, so its change
        // listener is added at the end of the constructor.
        d_waitTimeFld = new CompactDistributedValPnl(
                Intl.intl("Wait Time"), 
                1,
                UnitDoubleVR.above(0.0, SI.SECOND, true));
        d_waitTimeLbl = lbl.apply(
                Attractor.WAIT_TIME.getNameWithColon(),
                Attractor.WAIT_TIME.getDisplayDesc());
        
        // Wait radius starts at 0 and is 8 columns wide. It and the wait time are only shown for
        // the wait-at-attractor behavior, as decided in updateFromProps.
        d_waitRadiusFld = initValueField(new MerlinUDF(0, DoubleVR.above(0.0, false)));
        d_waitRadiusFld.setColumns(8);
        d_waitRadiusLbl = lbl.apply(
                Attractor.WAIT_RADIUS.getNameWithColon(), 
                Attractor.WAIT_RADIUS.getDisplayDesc());
        
        // The occupant tag editor is taken directly from the Optional that the builder's
        // OCC_TAG_FILTER property returns. Like the reaction-time editor below, it gets its
        // listener at the end of the constructor.
        d_allowedOccTagsEd = AttractorBuilder.OCC_TAG_FILTER.newValueEditor(md, false).get();
        
        d_considerationTimeFld = IAttractorTime.newEditor(md, true);
        
        d_considerationPastAwarenessCB = initButton(new guiCheckBox(
                Attractor.REMEMBER_OUTSIDE_AWARENESS.getDisplayName(), 
                        false));
        d_considerationPastAwarenessCB.setToolTipText(Attractor.REMEMBER_OUTSIDE_AWARENESS.getDisplayDesc());
        
        // Each Awareness value is shown with its name and description, both HTML-encoded. The
        // selection decides which of the radius and rooms rows updateFromProps shows.
        d_awarenessCB = initComboBox(guiUtil.newCombo(
                awareness -> new Pair<>(
                        guiUtil.encodeToHtmlLabel(awareness.name),
                        guiUtil.encodeToHtmlLabel(awareness.desc)),
                Attractor.Awareness.values()));
        d_radiusLbl = lbl.apply(
                Attractor.INFLUENCE_RADIUS.getDisplayName(),
                Attractor.INFLUENCE_RADIUS.getDisplayDesc());
        // Radius used only for line-of-sight awareness; it is loaded and saved even while hidden.
        d_radiusFld = initValueField(new MerlinUDF(0, DoubleVR.above(0.0, true)));
        d_radiusFld.setColumns(8);
        d_roomsLbl = lbl.apply(
                Intl.intl("Rooms:"), 
                Intl.intl("The rooms in which an occupant is aware of the trigger."));
        d_roomsChooser = new RoomChooser(md);

        // Influence is edited through a VariantButton that wraps a percent field defaulting to
        // 100.0. updateToProps reads it back with getValue_2, and its edits arrive as a "value"
        // property change.
        d_influenceFld = new VariantButton<>(
                Intl.intl("Influence"), 
                new UDVarEditor(
                        ValueFields.udFld(
                                100.0, 
                                DoubleVR.above(0.0, true), 
                                NonSI.PERCENT, 
                                UnitSystem.getType(10, true))));
        // Unlike the awareness combo, these items' name and description are passed without HTML
        // encoding.
        d_influenceFromCB = initComboBox(guiUtil.newCombo(
                influenceFrom -> new Pair<>(influenceFrom.name, influenceFrom.desc),
                Attractor.InfluenceFrom.values()));
        d_influenceFromLbl = lbl.apply(
                Attractor.ATTR_INFLUENCE_FROM.getNameWithColon(),
                Attractor.ATTR_INFLUENCE_FROM.getDisplayDesc());
        
        d_ignoreOccSusc = initButton(
                new guiCheckBox(Attractor.IGNORE_OCC_SUSC.name));
        d_ignoreOccSusc.setToolTipText(
                guiUtil.encodeToHtmlLabel(Attractor.IGNORE_OCC_SUSC.desc));

        
        // The location row gets a setter and a getter. The setter converts the edited UnitPoint3D
        // into a plain point in Geometry.LENGTH_UNIT before calling props.setLocation. The getter
        // wraps the stored LOCATION in that same unit, so the panel and the builder always
        // exchange coordinates in one unit.
        d_locPnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(d_locPnl);
        gb.addRow(
                Intl.intl("Location:"),
                new RoomLocPanel<AttractorBuilder>(
                        (props, room, normal, loc) ->
                            props.setLocation(
                                    room,
                                    normal,
                                    ((UnitPoint3D)loc).getPoint3dValue(Geometry.LENGTH_UNIT)),
                        props -> new UnitPoint3D(
                                props.get(Attractor.LOCATION), Geometry.LENGTH_UNIT),
                        Attractor.LOCATION));

        // Each section builds its own grid, reusing gb with a row spacing of 1.
        final guiPanel behaviorPnl = new guiPanel();
        gb = new GridBagHelper(behaviorPnl);
        gb.rowSpace = 1;
        gb.addRow(
                lbl.apply(
                        Attractor.RANK.getDisplayName(),
                        guiUtil.encodeToHtmlLabel(Attractor.RANK.getDisplayDesc())),
                d_rankFld, 1.0);
        final guiLabel behaviorLbl = lbl.apply(
                Intl.intl("Behavior:"), 
                Intl.intl("The behavior that occupants will use when influenced by this trigger."));
        gb.addRow(behaviorLbl, d_behaviorsCB, 1.0);
        gb.addRow(d_requiresCompletionCB, 0);
        
        final guiPanel waitPnl = new guiPanel();
        gb = new GridBagHelper(waitPnl);
        gb.rowSpace = 1;
        gb.addRow(d_waitRadiusLbl, d_waitRadiusFld, 1.0);
        gb.addRow(d_waitTimeLbl, d_waitTimeFld, 1.0);
        
        // The tag and reaction-time editors add their own components after a label that is added
        // by hand, so nextRow must follow each one to start a fresh row.
        final guiPanel considerationPnl = new guiPanel();
        gb = new GridBagHelper(considerationPnl);
        gb.rowSpace = 1;
        gb.add(guiUtil.lbl(
                Attractor.OCC_TAG_FILTER.name, Attractor.OCC_TAG_FILTER.desc));
        d_allowedOccTagsEd.add(gb);
        gb.nextRow();
        gb.add(guiUtil.lbl(
                Attractor.OCC_REACT_TIME.getNameWithColon(),
                Attractor.OCC_REACT_TIME.getDisplayDesc()));
        d_considerationTimeFld.add(gb);
        gb.nextRow();
        gb.addRow(d_considerationPastAwarenessCB, 0);
        
        final guiPanel awarenessPnl = new guiPanel();
        gb = new GridBagHelper(awarenessPnl);
        gb.rowSpace = 1;
        gb.addRow(
                lbl.apply(
                        Attractor.AWARENESS.getNameWithColon(),
                        Attractor.AWARENESS.getDisplayDesc()),
                d_awarenessCB, 1.0);
        gb.addRow(d_radiusLbl, d_radiusFld, 1.0);
        gb.addRow(d_roomsLbl, d_roomsChooser, 1.0);
        // AWARENESS_CRITERIA is edited through addValueEditor rather than a named field, so it is
        // read and written only through d_valEditors.
        addValueEditor(md, gb, Attractor.AWARENESS_CRITERIA, false);
        
        final guiPanel influencePnl = new guiPanel();
        gb = new GridBagHelper(influencePnl);
        gb.rowSpace = 1;
        gb.addRow(
                lbl.apply(
                        Attractor.ATTR_INFLUENCE.getNameWithColon(),
                        Attractor.ATTR_INFLUENCE.getDisplayDesc()), 
                d_influenceFld, 
                1.0);
        gb.addRow(d_influenceFromLbl, d_influenceFromCB);
        gb.addRow(d_ignoreOccSusc, 0);
        
        // Sections are added in display order. The separators after the location and wait sections
        // are kept in fields so updateFromProps can hide them together with their sections.
        addSection(d_locPnl);
        d_locSep = addSeparator();
        addSection(behaviorPnl);
        addSeparator();
        addSection(waitPnl);
        d_waitSep = addSeparator();
        addSection(considerationPnl);
        addSeparator();
        addSection(awarenessPnl);
        addSeparator();
        addSection(influencePnl);
        addSeparator();
        // The Create button section comes last.
        addSection(new CreatePanel());
        
        // The wait time, reaction time and tag editors report edits through addValueListener. Each
        // edit passes the editor's component to getUpdateToCommand().updateProp.
        final Consumer<IValEditor<?>> addValEditorListener =
                ed -> ed.addValueListener(
                        e -> getUpdateToCommand().updateProp(ed.getComponent(), true));
        
        addValEditorListener.accept(d_waitTimeFld);
        addValEditorListener.accept(d_considerationTimeFld);
        addValEditorListener.accept(d_allowedOccTagsEd);
        
        d_influenceFld.addPropertyChangeListener(
                "value", e -> 
                getUpdateToCommand().updateProp(d_influenceFld, true));
        
        // The room chooser signals edits as an "edit" property change. Only a true new value marks
        // it modified; false is ignored.
        d_roomsChooser.addPropertyChangeListener(
                "edit", e -> {
                    if ((Boolean)e.getNewValue()) {
                        componentModified(d_roomsChooser, true);
                    }
                });
    }
    
    /**
     * Loads every field from props and sets which rows are visible for the current behavior and
     * awareness.
     */
    @Override
    protected void updateFromProps(final AttractorBuilder props) {
        // Raised before any field is set, so a listener that fires while the fields below change
        // cannot write half-loaded values back through updateToProps. It is cleared at the end of
        // the method.
        d_pauseUpdateTo = true;
        // Attractor.requiresLocation decides whether the location section and its separator are
        // shown.
        final boolean locVis = Attractor.requiresLocation(props);
        d_locPnl.setVisible(locVis);
        d_locSep.setVisible(locVis);
        
        d_rankFld.setValue(props.get(Attractor.RANK));
        d_behaviorsCB.setSelectedItem(props.get(Attractor.BEHAVIOR));
        
        d_requiresCompletionCB.setSelected(props.get(Attractor.REQUIRES_COMPLETION));
        
        // Wait rows are shown only when the behavior is WAIT_AT_ATTRACTOR_BEHAVIOR, compared by
        // reference. Their values are still loaded while hidden, so updateToProps, which writes
        // every field, keeps them unchanged.
        final boolean waitTimeVis = 
                props.get(Attractor.BEHAVIOR) == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR;
        d_waitRadiusLbl.setVisible(waitTimeVis);
        d_waitRadiusFld.setVisible(waitTimeVis);
        d_waitRadiusFld.setValue(props.get(Attractor.WAIT_RADIUS));

        d_waitTimeLbl.setVisible(waitTimeVis);
        d_waitTimeFld.setVisible(waitTimeVis);
        d_waitTimeFld.setValue(props.get(Attractor.WAIT_TIME));
        d_waitSep.setVisible(waitTimeVis);
        
        d_allowedOccTagsEd.setValue(props.get(AttractorBuilder.OCC_TAG_FILTER));
        d_considerationTimeFld.setValue(props.get(Attractor.OCC_REACT_TIME));
        d_considerationPastAwarenessCB.setSelected(props.get(Attractor.REMEMBER_OUTSIDE_AWARENESS));
            
        d_awarenessCB.setSelectedItem(props.get(Attractor.AWARENESS));
        // LINE_OF_SIGHT shows the radius row and ROOMS shows the rooms row. Any other awareness
        // value hides both rows.
        final boolean radiusVis = props.get(Attractor.AWARENESS) == Attractor.Awareness.LINE_OF_SIGHT;
        d_radiusLbl.setVisible(radiusVis);
        d_radiusFld.setVisible(radiusVis);
        d_radiusFld.setValue(props.get(Attractor.INFLUENCE_RADIUS));
        
        final boolean roomsVis = props.get(Attractor.AWARENESS) == Attractor.Awareness.ROOMS;
        // Rooms are loaded whether or not the rooms row is visible, for the same round-trip reason
        // as the wait fields.
        d_roomsChooser.setObjs(props.get(Attractor.ROOMS));
        d_roomsLbl.setVisible(roomsVis);
        d_roomsChooser.setVisible(roomsVis);
        
        d_influenceFld.setValue(props.get(Attractor.ATTR_INFLUENCE));
        d_influenceFromCB.setSelectedItem(props.get(Attractor.ATTR_INFLUENCE_FROM));
        
        d_ignoreOccSusc.setSelected(props.get(Attractor.IGNORE_OCC_SUSC));
        
        // A raw IValEditor lets the value of a wildcard-typed property be set without a cast. Each
        // pair was built from one property and its own editor, so the types agree.
        d_valEditors.forEach(p -> {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            final IValEditor editor = p.v2;
            editor.setValue(props.get(p.v1));
        });
        
        d_pauseUpdateTo = false;
    }
    
    /**
     * Writes every field into props, visible or not, unless a fill by updateFromProps is in
     * progress.
     */
    @Override
    protected void updateToProps(final AttractorBuilder props) {
        if (!d_pauseUpdateTo) {
            props.set(Attractor.RANK, d_rankFld.getValue());
            props.set(Attractor.BEHAVIOR, d_behaviorsCB.getSelectedItem());
            props.set(Attractor.REQUIRES_COMPLETION, d_requiresCompletionCB.isSelected());
            // Hidden fields are written as well. Because they were filled from props, their values
            // pass back unchanged unless the user edited them while they were shown.
            props.set(Attractor.WAIT_RADIUS, d_waitRadiusFld.getValue());
            props.set(Attractor.WAIT_TIME, d_waitTimeFld.getValue());
            props.set(AttractorBuilder.OCC_TAG_FILTER, d_allowedOccTagsEd.getValue());
            props.set(Attractor.OCC_REACT_TIME, d_considerationTimeFld.getValue());
            props.set(Attractor.REMEMBER_OUTSIDE_AWARENESS, d_considerationPastAwarenessCB.isSelected());
            props.set(Attractor.AWARENESS, d_awarenessCB.getSelectedItem());
            props.set(Attractor.INFLUENCE_RADIUS, d_radiusFld.getValue());
            props.set(Attractor.ROOMS, d_roomsChooser.getObjs());
            // getValue_2 supplies the UnitDouble held by the influence VariantButton.
            props.set(Attractor.ATTR_INFLUENCE, d_influenceFld.getValue_2());
            props.set(Attractor.ATTR_INFLUENCE_FROM, d_influenceFromCB.getSelectedItem());
            props.set(Attractor.IGNORE_OCC_SUSC, d_ignoreOccSusc.isSelected());

            // The property is cast to a raw Prop<Object> so the editor's untyped value can be
            // stored. The pairing made in addValueEditor keeps the value and property types
            // matched.
            d_valEditors.forEach(p -> {
                @SuppressWarnings({ "unchecked", "rawtypes" })
                final IPropertySet.Prop<Object> prop = (IPropertySet.Prop)p.v1;
                props.set(prop, p.v2.getValue());
            });
        }
    }
    
    /**
     * Adds a labeled value editor for the property to the given {@link GridBagHelper}
     * and registers it with this panel.
     * @param <T> The type of values in the editor.
     * @param md The data container.
     * @param gb The {@link GridBagHelper} for the panel.
     * @param prop The property for the editor.
     * @param inline Whether the value editor is inline or not.
     */
    private <T> void addValueEditor(
            final MerlinData md, final GridBagHelper gb, 
            final IDisplayProp<T> prop, final boolean inline) {
        // Creates the property's own editor, puts a labeled row for it into gb, and records it in
        // d_valEditors so it is loaded and saved with the other fields.
        final Optional<IValEditor<T>> editor = prop.newValueEditor(md, inline);
        // With assertions disabled, a property that yields no editor is skipped. It gets no row,
        // no listener and no entry in d_valEditors, so both update methods leave that property
        // alone.
        assert editor.isPresent();
        if (!editor.isPresent()) {
            return;
        }
            
        // Edits are reported through componentModified with the editor's component, unlike the
        // editors in the constructor, which call updateProp.
        editor.get().addValueListener(
                e -> componentModified(editor.get().getComponent(), true));
        gb.add(guiUtil.lbl(prop.getDisplayName(), prop.getDisplayDesc()));
        editor.get().add(gb);
        gb.nextRow();
        
        // Registered only after the editor has been added to the grid, so the update methods
        // handle exactly the editors that are shown.
        d_valEditors.add(new Pair<>(prop.asProp(), editor.get()));
    }
    
    /**
     * Section holding only the Create button, which acts on the same AttractorBuilder that props()
     * returns.
     */
    private static class CreatePanel extends APropEditPanel<AttractorBuilder> {
        private static final long serialVersionUID = 1L;
        private final JButton d_createBtn;
        
        public CreatePanel() {
            // On a click, validateData receives the hardValidate flag for both of its arguments.
            // If validation fails, the handler returns before props().create is called.
            d_createBtn = initButton(new JButton(Intl.intl("Create")), (c, hardValidate) -> {
                if (!validateData(hardValidate, hardValidate)) {
                    return;
                }
                
                props().create(c);
            });
            add(d_createBtn);
        }
        
        /**
         * Runs on each observed change and enables the button only while the builder reports
         * itself valid.
         */
        @Override
        public void update(final Observable o, final Object arg) {
            d_createBtn.setEnabled(props().isValid());
        }
    }
}
