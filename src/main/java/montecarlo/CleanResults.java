package montecarlo;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.montecarlo.SimulationInputList;

import org.apache.commons.io.FileUtils;

/** Delete montecarlo results that were not created by the last simulation. */
public class CleanResults {
    /**
     * @param args command line arguments; the first should contain a JSON
     *     description of the simulation list.
     */
    public static void main(String[] args) throws Exception {
        try {
            if (args.length < 1) {
                throw new IllegalArgumentException("Simulation list is required.");
            }

            File file = new File(args[0]).getAbsoluteFile();

            SimulationInputList simulations = null;

            try (var fileReader = new FileReader(file);
                    var bufferedReader = new BufferedReader(fileReader)) {
                Gson gson = new Gson();
                simulations = gson.fromJson(bufferedReader, SimulationInputList.class);
            } catch (Exception e) {
                throw new IllegalArgumentException("Could not parse simulation list");
            }

            // Results are resolved against the folder holding the list file, not the working
            // directory.
            Path outputDir = file.getParentFile().toPath();

            System.out.println(Intl.intl(
                    "WARNING: This will delete all subdirectories and PTH files in this directory that were not created by the last simulation. Press ENTER to continue, or exit to cancel."));
            Scanner scanner = new Scanner(System.in);
            // Blocks until a line is entered; closing input instead throws and ends the run before
            // anything is deleted.
            scanner.nextLine();

            System.out.println(Intl.intl("Cleaning results..."));

            cleanResults(simulations, outputDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete files and directories that are not referenced by the current simulation.
     *
     * <p>WARNING: These files will be deleted, as they are not referenced by the current
     * simulation.
     *
     * @param simulations The desired list of simulations.
     * @param outputDir The directory where output files will be written. This should be the
     *     same directory as the list of simulations.
     * @throws Exception If any file cannot be deleted.
     */
    private static void cleanResults(SimulationInputList simulations, Path outputDir) throws Exception {

        // Only .pth files are filtered by this set; other regular files are left alone unless
        // their directory is removed.
        Set<Path> allowedPthFiles = simulations
                .streamRunningVariations()
                .map(var -> outputDir.resolve(var.inputFile()))
                .collect(Collectors.toSet());

        // From the list of files, find all the (distinct) sub-directories that will be created.
        // For each variation, this is both the directory for its input file and for its results file.
        Set<Path> allowedDirectories = simulations
                .streamRunningVariations()
                .<Path>mapMulti((var, consumer) -> {
                    // Both the input and the results parent are kept, so a variation whose results
                    // live in another folder keeps both folders.
                    for (Path dir = outputDir.resolve(var.inputFile()).getParent();
                            dir != null && dir.startsWith(outputDir); dir = dir.getParent()) {
                        consumer.accept(dir);
                    }
                    for (Path dir = outputDir.resolve(var.resultsFile()).getParent();
                            dir != null && dir.startsWith(outputDir); dir = dir.getParent()) {
                        consumer.accept(dir);
                    }
                })
                .collect(Collectors.toSet());

        // Walk is pre-order, so a directory is visited before its contents; deleting it
        // recursively means later entries may no longer exist, and the type checks on them then
        // fail without error.
        try (var tree = Files.walk(outputDir)) {
            tree.forEach(file -> {
                try {
                    // A directory is kept only if it is a parent of some variation file or lies
                    // between such a parent and outputDir; other directories will be deleted.
                    if ((Files.isDirectory(file) && !allowedDirectories.contains(file))
                            || (Files.isRegularFile(file)
                                    && file.toString().endsWith(".pth")
                                    && !allowedPthFiles.contains(file))) {
                        // The walk's root is outputDir itself, which is skipped here rather than
                        // deleted; any other failed delete stops the whole clean.
                        if (!Files.isSameFile(file, outputDir) && !FileUtils.deleteQuietly(file.toFile())) {
                            throw new RuntimeException(String.format(Intl.intl("Could not delete file %s."), file));
                        }
                    }
                } catch (IOException e) {
                    // Lambdas in forEach cannot throw checked exceptions, so the IO error is
                    // wrapped; it aborts the walk and reaches the catch in main.
                    throw new RuntimeException(e);
                }
            });
        }
    }
}
