/*
 * Combo box listing a model's floors, kept current by registering its combo model as an observer
 * of the data's events. Separator entries render as the separator component itself, string entries
 * keep the default look, and other items are decorated through a shared helper.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.gui.guiComboBox;

public class FloorComboBox extends guiComboBox<Floor> {
    private static final long serialVersionUID = 4406705108312643361L;

    private final MerlinData d_data;

    public FloorComboBox(MerlinData data) {
        d_data=data;
        
        setModel(new FloorComboModel(data));
        data.getEvents().addObserver((FloorComboModel)getModel());
        
        setRenderer(new CellRenderer());
        
        // Minimum width is zeroed while keeping the height, so the box can shrink in narrow
        // layouts.
        setMinimumSize(new Dimension(0, getMinimumSize().height));
        
        setEditor(new BasicComboBoxEditor() {
            @Override
            public void setItem(Object anObject) {
                // Setting a Floor into the editor also selects it in the model, while any other
                // object only reaches the text editor.
                if(anObject instanceof Floor)
                    FloorComboBox.this.getModel().setSelectedItem(anObject);
                
                super.setItem(anObject);
            }
        });
    }
    
    private class CellRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 4247433228252040828L;
        
        @Override
        public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
           
            if(value==FloorComboModel.SEPARATOR) // the separator entry is rendered as itself
                return((JSeparator)value);

            Component c=super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);

            if(!(value instanceof String)) // leave string entries as default
                guiUtil.decorateComboRenderer(d_data,FloorComboBox.this,list,value,this,isSelected,cellHasFocus,true);
            
            return c;
        }
    }
}
