/*
 * Resolves where the simulation output for one scenario variation lives, in the current layout and
 * in older ones that may hold results written earlier. The constructor computes the current
 * location, then tries each older resolver, which returns null when its layout cannot represent
 * the case, such as several variations. legacies keeps the non-null results in order, newest
 * layout first, and invalid path strings surface as IOException.
 */
package merlin.data.scenario;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import merlin.actions.InfernoUtil;

/**
 * Class used to access details of the simulation output directory and to handle
 * legacy output formats
 */
public class SimOutputDir
{
    private final SimOutputDesc d_desc;
    public final ResolvedOutputDir current;
    public final List<ResolvedOutputDir> legacies;
    
    public SimOutputDir(
        String pthFileName,
        String scenarioName,
        int scenarioCount,
        int variationIndex,
        int variationCount)
            throws IOException
    {
        try
        {
            d_desc = new SimOutputDesc(pthFileName, scenarioName, scenarioCount, variationIndex, variationCount);
            current = resolve2025_1Output(d_desc);
            List<ResolvedOutputDir> legacyDirs = new ArrayList<>();
            Consumer<Function<SimOutputDesc,ResolvedOutputDir>> tryLegacyDir = resolver -> {
                ResolvedOutputDir resolved = resolver.apply(d_desc);
                if (resolved != null)
                {
                    legacyDirs.add(resolved);
                }
            };
            tryLegacyDir.accept(SimOutputDir::resolve2024_2Output);
            tryLegacyDir.accept(SimOutputDir::resolvePre2024_2Output);
            this.legacies = Collections.unmodifiableList(legacyDirs);
        }
        catch (InvalidPathException e)
        {
            // InvalidPathException is unchecked; wrapping it means callers handle a single checked
            // exception type.
            throw new IOException(e);
        }
    }
    
    public String pthFileName()
    {
        return d_desc.pthFileName;
    }
    
    public String scenarioName()
    {
        return d_desc.scenarioName;
    }
    
    public int scenarioCount()
    {
        return d_desc.scenarioCount;
    }
    
    public int variationIndex()
    {
        return d_desc.variationIndex;
    }
    
    public int variationCount()
    {
        return d_desc.variationCount;
    }
    
    public record ResolvedOutputDir(Path outputDir, Path outputFileBasename, Path visualizationFile)
    {
        public Path getFilePath(Path suffix)
        {
            // Appends the suffix text to the basename, so basename run and suffix .pfr give
            // outputDir/run.pfr.
            return outputDir.resolve(outputFileBasename.toString() + suffix.toString());
        }
        
        public Path getSnapshotFile()
        {
            return getFilePath(Path.of(".snapshot"));
        }
        
        public Path getResultsFile()
        {
            return getFilePath(Path.of(".pfr"));
        }
        
        public Path getKBPath()
        {
            return getFilePath(Path.of(".kb"));
        }
        
        public Path getEquivalentPthFile()
        {
            // Link to the pth file
            return outputDir.getParent().resolve(outputDir.getFileName().toString() + ".pth");
        }
    }
    
    private static record SimOutputDesc(String pthFileName, String scenarioName, int scenarioCount, int variationIndex, int variationCount)
    {
    }
    
    /**
     * Find the output directory in the current layout.
     */
    private static ResolvedOutputDir resolve2025_1Output(SimOutputDesc desc)
    {
        Path pthParentPath = Paths.get(desc.pthFileName).getParent();
        Path pthBaseName = Path.of(InfernoUtil.rootFn(desc.pthFileName));
        String scenarioDirName = ScenarioUtil.scenarioDirectoryName(desc.scenarioName);
        // The top path of the simulation output directory
        Path scenarioDir;
        // Several scenarios nest a per-scenario directory under one named after the root name.
        // Example: root a beside /m, scenario S, two scenarios, three variations, index 1 gives
        // output /m/a/a_S/a_S_2, basename a_S_2, visualization /m/a/a_S/a_S.pfrv.
        if (desc.scenarioCount > 1)
        {
            scenarioDir = pthParentPath.resolve(pthBaseName).resolve(String.format("%s_%s", pthBaseName, scenarioDirName));
        }
        else
        {
            scenarioDir = pthParentPath.resolve(pthBaseName);
        }
        // The exact simulation output directory
        Path variationDir;
        if (desc.variationCount > 1)
        {
            variationDir = scenarioDir.resolve(String.format("%s_%s_%d", pthBaseName, scenarioDirName, desc.variationIndex+1));
        }
        else
        {
            variationDir = scenarioDir;
        }
        // The visualization file sits at the scenario level, so every variation shares it.
        Path visFilePath = scenarioDir.resolve(scenarioDir.getFileName().toString() + ".pfrv");
        return new ResolvedOutputDir(variationDir, variationDir.getFileName(), visFilePath);
    }
    
    private static ResolvedOutputDir resolve2024_2Output(SimOutputDesc desc)
    {
        // This layout had no per-variation directories, so several variations cannot be found in
        // it.
        if (desc.variationCount > 1) return null;
        Path pthParentPath = Paths.get(desc.pthFileName).getParent();
        Path pthBaseName = Path.of(InfernoUtil.rootFn(desc.pthFileName));
        String scenarioDirName = ScenarioUtil.scenarioDirectoryName(desc.scenarioName);
        // The top path of the simulation output directory
        Path scenarioDir;
        if (desc.scenarioCount > 1)
        {
            // The scenario subdirectory is named by the scenario alone, and files keep the root
            // name as their basename.
            scenarioDir = pthParentPath.resolve(pthBaseName).resolve(scenarioDirName);
        }
        else
        {
            scenarioDir = pthParentPath.resolve(pthBaseName);
        }
        Path visFilePath = scenarioDir.resolve(pthBaseName + ".pfrv");
        return new ResolvedOutputDir(scenarioDir, pthBaseName, visFilePath);
    }
    
    private static ResolvedOutputDir resolvePre2024_2Output(SimOutputDesc desc)
    {
        // This layout only wrote outputs directly beside the .pth file, and only for one scenario
        // with one variation.
        if (desc.scenarioCount > 1 || desc.variationCount > 1) return null;
        Path outpurDir = Paths.get(desc.pthFileName).getParent();
        Path outputFileBasename = Paths.get(InfernoUtil.rootFn(desc.pthFileName));
        Path visFilePath = outpurDir.resolve(outputFileBasename + ".pfrv");
        return new ResolvedOutputDir(outpurDir, outputFileBasename, visFilePath);
    }
    
}
