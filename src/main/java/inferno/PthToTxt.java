/*
 * Command-line tool that reads a saved model from the first argument and writes a text input file
 * for it into the folder of the second argument. run reads the model through MerlinOIS and copies
 * it into a fresh MerlinData. It then derives the Inferno parameters and KB info from that data
 * and hands all three to WriteMesh.
 */
package inferno;

import inferno.sim.Param;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import merlin.actions.InfernoUtil;
import merlin.actions.WriteMesh;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.io.MerlinOIS;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.Application;
import thunderheadeng.util.EmptyTaskProgress;

public class PthToTxt
   extends Application {

   public PthToTxt(String[] args) {
      super("PthToTxt", args, null, 0);
   }

   /**
    * Main entry point.
    */
   public static void main(String[] args) throws Throwable {
      PthToTxt app = new PthToTxt(args);
      app.run(args);
   }

   private void run(String[] args)
      throws FileNotFoundException, IOException, ClassNotFoundException {
      File inFile = null;
      File outFile = null;

      // Both paths are required; with fewer than two arguments the usage IllegalArgumentException
      // is thrown and nothing is read.
      if (args.length > 1) {
         inFile = new File(args[0]);
         System.out.println(inFile.getPath());
         outFile = new File(args[1]);
         System.out.println(outFile.getPath());
         // resolve against the working directory so the parent folder is known
         outFile = outFile.getAbsoluteFile();
         if (inFile.exists()) {
            MerlinData md = new MerlinData(false);
            try (FileInputStream fis = new FileInputStream(inFile)) {
               // Both unit-system singletons are fetched before the model is read; their return
               // values are discarded.
               SIUS.getInstance();
               EnglishUS.getInstance();
               BufferedInputStream bis = new BufferedInputStream(fis);
               // The progress callback passed to the reader is an empty lambda, so reading reports
               // no progress.
               MerlinOIS ois = new MerlinOIS(bis, false, inFile.getPath(), (tp, task) -> {
               });
               MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
               // The pre104UseNewDefaults supplier always answers false, so the reader gets no
               // interactive decision.
               decisions.pre104UseNewDefaults = (() -> false);
               MerlinData mdTemp = ois.readModel(decisions);
               md.loadFrom(mdTemp);

               // The root name comes from the input file's name, not the output argument, and it
               // names the written file.
               String rootFn = InfernoUtil.rootFn(inFile.getName());
               Param p = InfernoUtil.mkInfernoParam(
                  null,
                  md,
                  outFile.getParentFile(),
                  rootFn,
                  null,
                  false);
               List<SimError> errors = new ArrayList<>();
               InfernoUtil.KBInfo kbi = InfernoUtil.mkInfernoKB(
                  md,
                  p,
                  errors,
                  EmptyTaskProgress.INSTANCE);

               // The output folder is created if needed before WriteMesh writes into it.
               if (!outFile.getParentFile().exists()) {
                  outFile.getParentFile().mkdirs();
               }
               // Only the output file's parent folder is used here; the output file's own name is
               // just printed.
               WriteMesh.writeInputFile(
                  md,
                  outFile.getParentFile(),
                  rootFn,
                  kbi,
                  p,
                  EmptyTaskProgress.INSTANCE);
            }
         } else {
            throw new IllegalArgumentException("USAGE: PTH file in must exist.");
         }
      } else {
         throw new IllegalArgumentException(
            "USAGE: PthToText <PTH file in> <TXT file out>");
      }
   }

   /**
    * Overrides the library-loading hook with an empty body.
    */
   @Override
   protected void loadLibraries() {
      // do nothing
   }

   @Override
   public boolean isInstallFolder(File folder) {
      return isInstallFolderDefault(folder);
   }

}
