/*
 * A combo box over NodeComboModel items, each wrapping an object and a depth. The list is drawn as
 * an indented outline. Callers read and set the wrapped object directly: getSelectedNode unwraps
 * the selected item and setSelectedNode delegates to the model.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiComboBox;

@SuppressWarnings("serial")
public class NodeComboBox<T extends IMerlinObj> extends guiComboBox<NodeComboModel.CompositeItem<T>> {

	private static final long serialVersionUID = 7895768520555305671L;

	public NodeComboBox(NodeComboModel<T> model) {
		super(model);
		setRenderer(new CompositeListRenderer());
	}

    public Dimension getPreferredSize() {
        Dimension prefSize = super.getPreferredSize();
        // Sets a floor of 150 pixels on the width: a preferred width of 120 becomes 150, while 200
        // is kept.
        if (prefSize.width < 150) {
            prefSize.width = 150;
        }
        return prefSize;
    }

    @SuppressWarnings("unchecked")
	public T getSelectedNode() {
        NodeComboModel.CompositeItem<T> selectedItem = (NodeComboModel.CompositeItem<T>)getSelectedItem();
        // An empty selection gives null.
        return (selectedItem != null ? selectedItem.composite : null);
    }
	
	@SuppressWarnings("unchecked")
	public void setSelectedNode(T node) {
		((NodeComboModel<T>)getModel()).setSelectedNode(node);
	}

    private class CompositeListRenderer extends DefaultListCellRenderer {
    	private static final long serialVersionUID = 632357205839199325L;
    	private static final int OFFSET = 16;
    	
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Component values are returned as they are, without decoration or indent.
            if (value instanceof Component)
                return (Component)value;
            MerlinData md = MerlinApp.getApp().getData();
            JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof NodeComboModel.CompositeItem<?>) {
            	NodeComboModel.CompositeItem <?> item = (NodeComboModel.CompositeItem <?>)value;
            	guiUtil.decorateComboRenderer(md, NodeComboBox.this, list, item.composite, label, isSelected, cellHasFocus, true);
            	// The indent grows by 16 pixels per depth level on top of the label's left inset,
            	// so inset 2 at depth 3 gives 2 + 48 = 50.
            	int indent = label.getInsets().left + (item.depth * OFFSET);
                label.setBorder(BorderFactory.createEmptyBorder(0, indent, 0, 0));
            }
            return label;
        }
    }

}
