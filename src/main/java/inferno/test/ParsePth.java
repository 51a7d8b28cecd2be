/*
 * Reads a saved model from a stream, applies optional tweaks, builds a simulation knowledge base
 * from it, writes the simulation input file into an output directory derived from the given name,
 * and returns that knowledge base. The file-path overload opens the stream and delegates, turning
 * any failure into a null result. Options are bit flags combined with OR and checked by test.
 */
package inferno.test;

import inferno.sim.KB;
import inferno.sim.Param;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import merlin.actions.InfernoUtil;
import merlin.actions.WriteMesh;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.io.MerlinOIS;

import thunderheadeng.util.EmptyTaskProgress;

/** Class that parses a .pth file for testing.
 */
public class ParsePth
{

	/**
	 * Each flag is a distinct power of two, so they combine; for example 1 | 4 = 5 sets the first
	 * and third options.
	 */
	public static final int OPT_PREPARE_VIS = 1;
	public static final int OPT_UPGRADE_DEFAULTS = 2;
	public static final int OPT_CONVERT_TO_SOCIAL_DISTANCE = 4;

	public static KB load(String inFile, File pthFileDir, String outName, Tweaks.ITweak tweaks, int options)
	{
		try (FileInputStream s = new FileInputStream(inFile))
        {
			return load(s, pthFileDir, outName, null, tweaks, options);
		}
        catch (Throwable t1)
        {
            // Any Throwable, errors included, is printed and turned into null, so callers must
            // check the result.
            t1.printStackTrace();
            return null;
		}
	}



	public static KB load(InputStream inStream, File pthFileDir, String outName, File simulationsFile, Tweaks.ITweak tweaks, int options) throws Throwable
    {


        final Path pthFile = pthFileDir.toPath().resolve(outName);
        MerlinData md = new MerlinData(false);
		BufferedInputStream bis = new BufferedInputStream(inStream);
		MerlinOIS ois = new MerlinOIS(bis, false, pthFile.toString(), (tp, task) -> {} );		//note no gui running here...
        MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
        // The decisions are evaluated only when the reader asks; options = 2 makes the first
        // answer true and the second false.
        decisions.pre104UseNewDefaults = () -> test(options, OPT_UPGRADE_DEFAULTS);
        decisions.pre139ConvertToSocialDistance = () -> test(options, OPT_CONVERT_TO_SOCIAL_DISTANCE);
        MerlinData mdTemp = ois.readModel(decisions);
        md.loadFrom(mdTemp);
        // Tweaks run twice: on the model data before the knowledge base is built, then on the
        // knowledge base itself.
        if (tweaks != null)
            tweaks.tweak(md);


		//put into fake WriteMesh context and write out the model, appended to whatever name served as the fake pth name
		SimOutputDir outputDir = ScenarioUtil.getOutputDir(pthFile.toString(), md.scenarios.getActive().getName(), md.scenarios.flatten(Scenario.class).size(), 0, 1);
		outputDir.current.outputDir().toFile().mkdirs();
		String rootFn = InfernoUtil.rootFn(pthFile.getFileName().toString());
		// Debug output is enabled by the property merely being set, whatever its value.
		boolean debug = System.getProperty("debug-vis") != null;
		Param p = InfernoUtil.mkInfernoParam(null, md, outputDir.current.outputDir().toFile(), rootFn, simulationsFile, debug);
		List<SimError> errors = new ArrayList<>();
		InfernoUtil.KBInfo kbi = InfernoUtil.mkInfernoKB(md, p, errors, EmptyTaskProgress.INSTANCE);
		if (tweaks != null)
            tweaks.tweak(kbi.kb);
		try
		{
			WriteMesh.writeInputFile(md, outputDir.current.outputDir().toFile(), rootFn, kbi, p, EmptyTaskProgress.INSTANCE);
		}
		catch (IOException e)
		{
			// A write failure is only printed; the knowledge base is still returned.
			e.printStackTrace();
		}


		return kbi.kb;
    }


	private static boolean test(int options, int option)
    {
        // All bits of option must be set: options 6 with option 2 gives 6 & 2 = 2, true; with
        // option 1 it gives 0, false.
        return (options & option) == option;
    }

}
