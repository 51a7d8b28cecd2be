/*
 * Shows an elevator's per-floor timing as an editable table and turns the edits back into level
 * data and a timing model. The constructor sorts floors by working height and fills delay and
 * combined open+close time from the given level data. When the timing model is a distance model,
 * it also fills pickup and discharge times computed from each floor's distance to pickup. The
 * edit-timing button swaps in a new model and refreshes those times through the same loader
 * lambda. After the dialog closes, callers read getLevelData and getTimingModel, which both read
 * the table model rather than the view.
 */
package merlin.gui;

import common.data.IElevatorTimingModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.WrappedComp;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class ElevatorLevelDlg extends guiDialog {
  private static final long serialVersionUID=-262599694019603607L;

  /**
   * Distance from each floor to the pickup point; its positive value keys pickup time and its
   * negation keys discharge time in the timing model.
   */
  private final Map<Floor, Double> d_distsToPickup;
  /**
   * Starts as the model passed in and is replaced only when the timing sub-dialog saves a non-null
   * model; it may be null, which the label shows as "<mixed>".
   */
  private       IElevatorTimingModel d_timingModel;

  private guiTable d_table;

  private WrappedComp<guiLabel> d_timingModelLabel;
  private JButton d_btnEditTiming;

  public ElevatorLevelDlg(Window parent, ILabelGenerator labels,
                          Collection<? extends ICompElement> objs,
                          Map<Floor, Elevator.LevelData> data,
                          Map<Floor, Double> distsToPickup,
                          IElevatorTimingModel timingModel) {
      super(parent,Intl.intl("Elevator Levels"),9);
      
      d_distsToPickup=distsToPickup;
      d_timingModel=timingModel;
      
      setResizable(true);
      
      // One row per entry of the level-data map and five model columns: floor, delay, open+close,
      // pickup and discharge.
      guiDefaultTableModel model=new guiDefaultTableModel(data.size(),5,false,data.size(),false,4);
      
      model.setColumnClass(UnitDouble.class);
      model.setColumnClass(0,Floor.class);

      List<Map.Entry<Floor,Elevator.LevelData>> sortedFloors=new ArrayList<>(data.entrySet());
      // Rows run from lowest to highest working Z, and this same sorted list maps rows back to
      // floors when pickup and discharge times are filled later.
      Collections.sort(sortedFloors,(entry1,entry2) -> entry1.getKey().getWorkingZ().compareTo(entry2.getKey().getWorkingZ()));
      for(int row=0;row<sortedFloors.size();++row) {
          Elevator.LevelData floorLevel=sortedFloors.get(row).getValue();
          
          model.setValueAt(sortedFloors.get(row).getKey(),row,0);
          // A floor mapped to null level data keeps empty delay and open+close cells, which
          // getLevelData then leaves out.
          if(floorLevel!=null) {
              model.setValueAt(floorLevel.delay,row,1);
              // Open and close times are shown as one sum; getLevelData splits it evenly, so 3 s
              // open plus 5 s close comes back as 4 s each.
              model.setValueAt(floorLevel.openTime.add(floorLevel.closeTime),row,2);
          }
      }
      
      d_table=new guiTable(model,0);
      
      d_table.setDefaultRenderer(Floor.class,new DefaultTableCellRenderer() {
          private static final long serialVersionUID=-4522168946834984796L;

          @Override
          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                  boolean hasFocus, int row, int column) {
              super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
              // Cells in column 0 hold Floor objects, shown by name.
              setText(((Floor)value).getName());
              return(this);
          }
      });
      
      d_table.setDefaultRenderer(UnitDouble.class,new guiTable.UnitDoubleRenderer());
      // Typed times are read in seconds.
      d_table.setDefaultEditor(UnitDouble.class,new guiTable.UnitDoubleEditor(SI.SECOND));
      d_table.setColumnEditable(0,false);
      
      TableColumnModel tcm=d_table.getColumnModel();
      
      tcm.getColumn(0).setHeaderValue(Intl.intl("Floor"));
      tcm.getColumn(1).setHeaderValue(Intl.intl("Delay"));
      tcm.getColumn(2).setHeaderValue(Intl.intl("Open+Close Time"));
      tcm.getColumn(3).setHeaderValue(Intl.intl("Pickup Time"));
      tcm.getColumn(4).setHeaderValue(Intl.intl("Discharge Time"));

      final IElevatorTimingModel initTimingModel = timingModel;
      
      // Without a distance model the pickup and discharge columns are removed from the view only;
      // the model keeps all five columns, so the model indices 3 and 4 used below stay valid.
      if(!(initTimingModel instanceof IElevatorTimingModel.DistModel)) {
          // Column 4 goes first because removing column 3 first would shift the last column to
          // index 3 and leave getColumn(4) out of range.
          d_table.removeColumn(tcm.getColumn(4));
          d_table.removeColumn(tcm.getColumn(3));
      }

      d_table.autoSizeColumns();
      
      d_btnEditTiming=new JButton(Intl.intl("Edit Elevator Timing..."));
      
      d_timingModelLabel=labels.lbl(Elevator.PROP_TIMING_MODEL);

      // Must run after the label and button exist, since the button bar lays both out.
      updateButtonBar();
      
      Consumer<IElevatorTimingModel> loadTimingModel=(timMdl) -> {
          d_timingModelLabel.comp.setText(String.format(Intl.intl("Timing Model: %s"),(timMdl!=null) ? timMdl.getModelName() : "<mixed>"));
          
          // Checks the model passed in, so pickup and discharge times are filled in the table
          // model whenever a distance model is loaded, even if those view columns are hidden.
          if(timMdl instanceof IElevatorTimingModel.DistModel) {
              for(int row=0;row<sortedFloors.size();++row) {
                  Floor floor=sortedFloors.get(row).getKey();
                  // Floors with no known distance keep whatever pickup and discharge cells they
                  // already had.
                  Double pickupDist=d_distsToPickup.get(floor);
                  if(pickupDist!=null) {
                      UnitDouble pickupTime=new UnitDouble(timMdl.getTime(pickupDist),SI.SECOND);
                      // Discharge time is the model's time at the negated distance, the same
                      // negative key under which getTimingModel stores discharge entries.
                      UnitDouble dischargeTime=new UnitDouble(timMdl.getTime(-pickupDist),SI.SECOND);

                      d_table.getModel().setValueAt(pickupTime,row,3);
                      d_table.getModel().setValueAt(dischargeTime,row,4);
                  }
              }
          }
      };
      
      // Fills the label, and the times for a distance model, before the dialog is shown.
      loadTimingModel.accept(initTimingModel);

      d_btnEditTiming.addActionListener((e) -> {
          guiDialog timingDlg=new guiDialog(ElevatorLevelDlg.this,Intl.intl("Elevator Timing"),9);
          NewElevatorDlg.TimingPnl timingPnl=new NewElevatorDlg.TimingPnl(objs,labels);
          timingDlg.getDialogPane().add(timingPnl);
          // With no current model the sub-dialog starts from the default model.
          timingPnl.load(d_timingModel==null ? IElevatorTimingModel.DEF_MODEL : d_timingModel);

          // Only a modal result of 1 with a non-null saved model replaces the current model;
          // otherwise the model and table are left as they were.
          if(timingDlg.doModal()==1) {
              IElevatorTimingModel timMdl=timingPnl.save();
              if(timMdl!=null) {
                  d_timingModel=timMdl;
                  loadTimingModel.accept(timMdl);
                  // After a new model is loaded, the computed pickup and discharge columns are no
                  // longer editable.
                  d_table.setColumnEditable(3,false);
                  d_table.setColumnEditable(4,false);
              }
          }
      });

      JScrollPane tablesp=new JScrollPane(d_table);
      // Width follows the table's preferred width; height is fixed at 200 pixels.
      tablesp.setPreferredSize(new Dimension(tablesp.getPreferredSize().width,200));
      
      getDialogPane().add(tablesp,BorderLayout.CENTER);
  }
  
  /**
   * Rebuilds the button panel from scratch: the timing-model label on its own row, then the edit
   * button, horizontal glue and the dialog's buttons 1 and 8, with button 1 as the default button.
   */
  private void updateButtonBar() {
      guiPanel buttonPanel=getButtonPanel();

      buttonPanel.removeAll();

      buttonPanel.setLayout(new GridBagLayout());
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(6,11,11,10));
    
      GridBagHelper gbh=new GridBagHelper(buttonPanel);
    
      gbh.addRow(d_timingModelLabel);
      gbh.addRow(d_btnEditTiming,Box.createHorizontalGlue(),1.0,getButton(1),getButton(8));

      getRootPane().setDefaultButton(getButton(1));
  }
  
  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    // Base validation runs first and any failure there ends the check.
    if(!super.validateData(showWarn,allowModify)) return(false);

    // Columns 1 up to but not including 3 are checked, that is delay and open+close.
    int maxColumn=3;
    
    // for each row, make sure Delay and Open + Close Time are either both filled in or both empty
    for(int row=0;row<d_table.getModel().getRowCount();++row) {
        int emptyCount=0;
        
        for(int column=1;column<maxColumn;++column) {
            Object val=d_table.getModel().getValueAt(row, column);
            if(val==null)
                ++emptyCount;
        }
        
        // Fails only when exactly one of the two cells is empty: delay 2 s with empty open+close
        // gives emptyCount 1 and fails, while both empty gives 2 and passes. The first bad row
        // stops the scan.
        if(emptyCount>0 && emptyCount<(maxColumn - 1)) {
            // Selection changes only when modification is allowed, highlighting the row's delay
            // and open+close cells.
            if(allowModify) {
                // select all problem cells
                d_table.setRowSelectionInterval(row,row);
                d_table.setColumnSelectionInterval(1,maxColumn-1);
            }

            if(showWarn)
                showInvalidEntryMessage(this,Intl.intl("Delay and Open+Close Time must be completely filled on each row or left empty."));
            
            return(false);
        }
    }
    
    return(true);
  }
  
  /**
   * Rebuilds level data from the table model, keyed by floor identity; rows with either time empty
   * are omitted, so a floor with no data is absent rather than mapped to null.
   */
  public Map<Floor,Elevator.LevelData> getLevelData() {
      Map<Floor,Elevator.LevelData> levelData=new IdentityHashMap<>();
      
      for(int row=0;row<d_table.getModel().getRowCount();++row) {
          Floor floor=(Floor)d_table.getModel().getValueAt(row,0);
          UnitDouble delay=(UnitDouble)d_table.getModel().getValueAt(row,1);
          UnitDouble openClose=(UnitDouble)d_table.getModel().getValueAt(row,2);
          
          if(delay!=null && openClose!=null) {
              // The open+close total is halved and the half passed for both time arguments, so 8 s
              // becomes 4 s and 4 s.
              UnitDouble halfOpenClose=openClose.scale(0.5);
              levelData.put(floor,new Elevator.LevelData(halfOpenClose,halfOpenClose,delay));
          }
      }
      
      return(levelData);
  }

  /**
   * Get the timing model entered by the user.
   * @return new timing model, or null if invalid
   */
  public IElevatorTimingModel getTimingModel() {
      // Any model that is not a distance model, null included, is returned as it stands, ignoring
      // the pickup and discharge cells.
      if(!(d_timingModel instanceof IElevatorTimingModel.DistModel))
          return(d_timingModel);
      
      // build pickup time, discharge time map
      Map<Floor,Pair<UnitDouble,UnitDouble>> dischargePickupTimeMap=new IdentityHashMap<>();
      for(int row=0;row<d_table.getModel().getRowCount();++row) {
          Floor floor=(Floor)d_table.getModel().getValueAt(row,0);
          UnitDouble pickup=(UnitDouble)d_table.getModel().getValueAt(row,3);
          UnitDouble discharge=(UnitDouble)d_table.getModel().getValueAt(row,4);

          // One empty pickup or discharge cell on any row makes the whole result null.
          if(discharge==null || pickup==null)
              return(null);

          dischargePickupTimeMap.put(floor,new Pair<>(pickup,discharge));
      }
      
      // every floor needs a distance to pickup
      if(dischargePickupTimeMap.keySet().stream().anyMatch((floor) -> !d_distsToPickup.containsKey(floor)))
          return(null);      
      
      // build map of pickup, discharge times based on distance to pickup
      Map<Double,Double> distTimeMap=new HashMap<>();
      // Each floor contributes two points: its distance mapped to pickup seconds and its negated
      // distance mapped to discharge seconds. Floors sharing a distance collapse into one entry,
      // whichever is put last.
      for(Map.Entry<Floor,Pair<UnitDouble,UnitDouble>> entry : dischargePickupTimeMap.entrySet()) {
          Double dist=d_distsToPickup.get(entry.getKey());
          assert(dist!=null);
          distTimeMap.put(dist,entry.getValue().v1.get(SI.SECOND));
          distTimeMap.put(-dist,entry.getValue().v2.get(SI.SECOND));
      }
      
      // The fallback velocity is the mean of absolute distance over time across all points with
      // non-zero time; a point at distance 10 with 5 s and one at -10 with 4 s give 2 and 2.5,
      // averaging 2.25. With no usable point it is the default model's maxVel.
      double defaultVel=distTimeMap.entrySet().stream()
              .filter((e) -> e.getValue()!=0.0) // skip zero times
              .mapToDouble((e) -> Math.abs(e.getKey())/e.getValue()) // compute velocity
              .average() // compute average velocity
              .orElseGet(() -> IElevatorTimingModel.DEF_MODEL.maxVel); // use elevator default velocity if no info is present

      return(new IElevatorTimingModel.DistModel(distTimeMap,defaultVel));
  }
}
