/*
 * Base for importing a model file into the app. run asks to save unsaved changes and lets the user
 * pick a file. Under the write lock it then breaks the undo chain, resets the model, passes the
 * stream to the subclass's parse, and announces the import. Any failure is printed and shown in an
 * error dialog, and the stream is closed and the wait cursor ended either way. While parsing,
 * subclasses use the protected helpers: findMergeGeom reuses or creates a room for a polygon,
 * toTempRoom builds a detached room, and addOcc places an agent.
 */
package merlin.actions.importinferno;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.stage.FileChooser;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.Undo;
import merlin.actions.importgeom.Import;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;

public abstract class ImportInferno extends AMerlinOp
{
  @Override
  public void run(MerlinApp app, MerlinData md)
  {
    // Stops before any file dialog if promptSaveIfModified returns false, because the import
    // replaces the whole model.
    if (!app.promptSaveIfModified())
      return;

    // get file name to import
    guiJFXFileChooser chooser = new guiJFXFileChooser(
      null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null,
      false, false, false,
      new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_INFERNO});

    File f = chooser.showOpenDialog();
    // A null file means the dialog was dismissed; nothing changes and the wait cursor is never
    // started.
    if (f == null) return;

    // Remembers the chosen folder so the next open dialog starts there.
    MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
    app.beginWaitCursor();

    InputStream is = null;
    try
    {
      // open the file
      is = new FileInputStream(f);

      // parse it
      try (MerlinData.WriteLock lock = md.lockWrite())
      {
        // The undo break, reset, parse and change event all happen while the write lock is held,
        // so the model is only seen before or after the import.
        Undo.insertEntry_breakChain(md);
        md.reset();

        parse(is, md);

        // Reached only if parse returns without throwing; a parse exception skips this event and
        // goes to the error dialog.
        md.getEvents().changed(md, new Object[]{Import.MODEL_IMPORTED});
      }

      System.gc();
      // This return still runs the finally block, so the stream is closed and the cursor restored
      // on success too.
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      JOptionPane.showMessageDialog(
        Application.getApp().getActiveFrame(),
        String.format(Intl.intl("Could not open file: %s"), f.getAbsolutePath()),
        Intl.intl("File error"), JOptionPane.ERROR_MESSAGE);
    }
    finally
    {
      try
      {
        // A failure while closing is only printed, so endWaitCursor below always runs.
        if (is != null) is.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }

      app.endWaitCursor();
    }
  }

  protected abstract void parse(InputStream is, MerlinData md);

  /**
   * Walks each EgressRoom under node and returns the first one with a face whose planar pieces,
   * split with the EDGE_ERROR tolerance, lie on the new polygon's plane within 1E-6. If none
   * matches, builds a one-face model from the points, puts every edge in group 1, adds it to node
   * as "mesh" and returns it.
   */
  protected EgressRoom findMergeGeom(MerlinData md, Composite<IEgressComp> node,
    EgressType terrain, Point3d... polyPoints)
  {
    //check for an existing object
    IPolygon poly = PolyUtil.newPoly(polyPoints);
    Plane3d plane = poly.getPlane(true);
    for (EgressRoom geom : node.getMembers(EgressRoom.class))
      for (IFace face : GeomUtil.explode(geom.getGeom().flatten().getLocalGeom(), IFace.class))
      {
        List<? extends IPolygon> planarFaces = merlin.geom.GeomUtil.toPolys(face, md.simParams.get(SimParams.EDGE_ERROR));
        for (IPolygon pface : planarFaces)
        {
          Plane3d pfplane = pface.getPlane(true);
          // Only the planes are compared, so any face on the same plane counts, even if it does
          // not overlap the polygon.
          if (plane.epsilonEquals(pfplane, 1E-6)) return geom;
        }
      }

    //create a new object
    Model model = new Model();
    merlin.geom.GeomUtil.addFaceToModel(poly, model, 0, 0, 0);
    // One array is shared by every edge of the new model.
    int[] group = {1};
    for (Edge edge : model.getEdges())
      edge.groups = group;

    EgressRoom geom = new EgressRoom("mesh", model);
    node.add(geom);

    return geom;
  }

  /**
   * Joins the points into a closed loop, last back to first; for three points the segments are
   * 0-1, 1-2 and 2-0. Returns an unnamed room that is not added to any node, or null when
   * addFaceToModel reports failure.
   */
  protected static EgressRoom toTempRoom(Point3d... points)
  {
    ArrayList<LineSeg3D> segs = new ArrayList<>();
    for (int m = 0; m < points.length; m++)
    {
      Point3d p1 = points[m];
      Point3d p2 = points[(m + 1) % points.length];

      segs.add(new LineSeg3D(p1, p2));
    }

    Model model = new Model();
    if (merlin.geom.GeomUtil.addFaceToModel(model, 0,
      new Plane3d(true, points), segs))
    {
      return new EgressRoom("", model);
    }

    return null;
  }
  
  /**
   * Parses the coordinate strings, so bad text throws NumberFormatException. It then asks the
   * model for a valid spot near that point for the agent's shape, angle and room filter. If a room
   * is found, the agent takes that location, is appended to agents, and true is returned;
   * otherwise nothing is added and the result is false.
   */
  protected boolean addOcc(MerlinData mdd, EgressAgent agent,
    String x, String y, String z)
  {
    // get agent location
    Point3d loc = new Point3d(
      Double.parseDouble(x),
      Double.parseDouble(y), 
      Double.parseDouble(z));

    Predicate<IEgressOccupiable> roomFilter = agent.getRoomFilter();
    
    // translate location to get on the room
    int options = 2;
    OccLocation occLoc = mdd.findValidOccLocation(
      agent.getProfile().getProperty(OccProfile.PROP_SHAPE),
      loc, EgressAgent.AVG_SHOULDER_WIDTH,
      agent.getAngle().getValue(Geometry.ANGLE_UNIT), options,
      roomFilter);

    // bail if we didn't find the location
    if (occLoc.room == null) return false;

    // finish setting up the occupant
    agent.setLocation(occLoc);

    // add the occupant
    mdd.agents.add(agent);
    return true;
  }
}
