/*
 * Builds Monte Carlo summary reports from a JSON simulation list. For each running scenario with
 * variations, and once more for all running variations together, it collects the variations' input
 * paths. For each variation it reads min, max, average and standard deviation from a summary text
 * file. It formats one row per variation plus an ALL row, fills CSV and HTML templates loaded as
 * class resources, and writes one CSV and one HTML file per report header.
 */
package montecarlo;

import static inferno.sim.output.SummaryWriter.Headers.COMPLETION_TIMES_ALL_OCCS;
import static inferno.sim.output.SummaryWriter.Headers.DISTANCE;
import static inferno.sim.output.SummaryWriter.Headers.MOVEMENT_DISTANCE_BY_BEHAVIOR;
import static inferno.sim.output.SummaryWriter.Headers.MOVEMENT_DISTANCE_BY_PROFILE;
import static inferno.sim.output.SummaryWriter.Headers.TIME;
import static inferno.sim.output.SummaryWriter.Headers.TRAVEL_DISTANCE_ALL_OCCS;

import com.google.gson.Gson;

import inferno.sim.output.SummaryWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import merlin.actions.InfernoUtil;
import merlin.data.montecarlo.SimulationInputList;

import thunderheadeng.io.TextFileEncoding;
import thunderheadeng.util.theUtil;

/** Read simulation results and create analytical data tables. */
public class ProcessResults {
    /**
     * Turns one variation's statistics into a report row; the CSV and HTML reports each supply
     * their own implementation.
     */
    private interface OutputRowFormat {
        String format(String id, double min, double max, double avg, double sd);
    }

    /**
     * Columns are id;min;max;avg-sd;avg+sd;avg;sd, formatted with the default locale. For example,
     * avg 10 and sd 2 give ...;8.00;12.00;10.00;2.00.
     */
    private static final OutputRowFormat DATA_CSV =
            (id, min, max, avg, sd) -> String.format("%s;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f%n", id, min, max, avg - sd, avg + sd, avg, sd);

    /**
     * Locale.US keeps a dot as the decimal separator inside the generated array literal. Each row
     * lists max, avg-sd, avg+sd, min; for example min 5, max 15, avg 10, sd 2 give ['id', 15.00,
     * 8.00, 12.00, 5.00],
     */
    private static final OutputRowFormat DATA_HTML = (id, min, max, avg, sd) -> String.format(
            Locale.US, "%n\t\t\t\t\t['%s', %.2f, %.2f, %.2f, %.2f],",
            id, max, avg - sd, avg + sd, min);

    /**
     * Any failure while reading or parsing the list becomes an IllegalArgumentException, and the
     * outer catch prints every exception's stack trace instead of letting main throw.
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

            // Variation file paths in the list are resolved against the directory that holds the
            // list file.
            Path outputDir = file.getParentFile().toPath();

            ProcessResults.processResults(simulations, outputDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Process simulation results into CSV and HTML reports.
     *
     * @param simulations The list of simulations.
     * @param outputDir The output directory for the generated reports. This should
     *     be the same directory as the list of simulations.
     * @throws Exception If the reports cannot be generated.
     */
    public static void processResults(SimulationInputList simulations, Path outputDir) throws Exception {

        // Scenarios without variations produce no per-scenario report.
        for (var sc : simulations.runningScenarios().values()) {
            if (sc.variations().isEmpty()) {
                continue;
            }

            // With several variations, reports go to the parent directory of the first variation's
            // input file; with one, they go to the parent of its results file. That directory's
            // last name element becomes the report file prefix.
            var simSc = sc.variations().getFirst();
            Path summaryDir =
                 sc.variations().size() > 1
                    ? outputDir.resolve(simSc.inputFile()).getParent()
                    : outputDir.resolve(simSc.resultsFile()).getParent();
            Path baseName = summaryDir.getFileName();

            List<Path> variationInputs = sc.variations().stream()
                    .map(v -> outputDir.resolve(v.inputFile()))
                    .toList();

            processResults(variationInputs, baseName, summaryDir);
        }

        // The combined report covers every running variation and is written to outputDir itself,
        // prefixed with outputDir's own name.
        List<Path> variationInputs = simulations.streamRunningVariations()
                .map(var -> outputDir.resolve(var.inputFile()).toAbsolutePath())
                .toList();

        processResults(variationInputs, outputDir.getFileName(), outputDir);
    }

    /**
     * Writes the CSV reports and then the HTML reports for the same two headers; the axis labels
     * are matched to the headers by index.
     */
    private static void processResults(
            List<Path> variationInputs,
            Path baseFileName,
            Path summaryDir
            ) throws Exception {

        processNonItemizedDataCSV(summaryDir, baseFileName, variationInputs,
                Arrays.asList(COMPLETION_TIMES_ALL_OCCS, TRAVEL_DISTANCE_ALL_OCCS));
        processNonItemizedDataHTML(summaryDir, baseFileName, variationInputs,
                Arrays.asList(COMPLETION_TIMES_ALL_OCCS, TRAVEL_DISTANCE_ALL_OCCS),
                Arrays.asList(TIME.toString(), DISTANCE.toString()));
    }

    /**
     * Only these four headers have report names; any other header throws IllegalArgumentException.
     */
    private static String getFilenameForHeader(String baseName, SummaryWriter.Headers header) {
        if (header == COMPLETION_TIMES_ALL_OCCS) {
            return String.format("%s_montecarlo_completion_times", baseName);
        } else if (header == TRAVEL_DISTANCE_ALL_OCCS) {
            return String.format("%s_montecarlo_travel_distances", baseName);
        } else if (header == MOVEMENT_DISTANCE_BY_BEHAVIOR) {
            return String.format("%s_montecarlo_behavior_movement_distances", baseName);
        } else if (header == MOVEMENT_DISTANCE_BY_PROFILE) {
            return String.format("%s_montecarlo_profile_movement_distances", baseName);
        } else {
            throw new IllegalArgumentException(header.toString());
        }
    }

    /**
     * Each attempt that yields an invalid path drops the header's last character and retries. At
     * most min(tries, length-1) attempts are made, so an empty or one-character header returns the
     * fallback at once.
     */
    private static String intlHeaderToFilename(String header, String fallback, int tries) {
        for (tries = Math.min(tries, header.length() - 1); 0 < tries; --tries) {
            try {
                final String fn = new File(header + ".tmp").getPath();
                Paths.get(fn);
                return header;
            } catch (InvalidPathException e) {
                header = header.substring(0, header.length() - 1);
            }
        }
        return fallback;
    }

    /**
     * Plain mean, for example [10, 20] gives 15; an empty list divides 0 by 0 and gives NaN.
     */
    private static double getAverageOfAverages(List<Double> averages) {
        final int length = averages.size();
        return averages.stream().mapToDouble(d -> d).sum() / length;
    }

    /**
     * Pools deviations as the root of their mean square, for example [3, 4] gives sqrt((9+16)/2),
     * about 3.54; an empty list gives NaN.
     */
    private static double getAverageStdDev(List<Double> stddevs) {
        final int length = stddevs.size();
        return Math.sqrt(stddevs.stream().mapToDouble(d -> d * d).sum() / length);
    }


    public static class OutputData {
        public final StringBuilder data;
        public OutputData(StringBuilder data) {
            this.data = data;
        }
    }

    /**
     * Row ids are variation paths relative to outputDir with forward slashes. If no variation is
     * read, the ALL row keeps the starting extremes, Double.MAX_VALUE and 0, and its average and
     * deviation are NaN.
     */
    public static OutputData processOutputData(OutputRowFormat format, SummaryWriter.Headers header, Path outputDir, List<Path> variationInputs) throws Exception {
        StringBuilder data = new StringBuilder();

        double all_min = Double.MAX_VALUE, all_max = 0d;
        List<Double> averages = new ArrayList<>();
        List<Double> stddevs = new ArrayList<>();

        for (Path fp : variationInputs) {
            try {
                NonItemizedResult nir = parseNonItemizedData(fp, header.toString());
                String id = outputDir.relativize(fp).toString();
                id = id.replace("\\", "/"); // consistent path format
                all_min = Math.min(all_min, nir.min);
                all_max = Math.max(all_max, nir.max);
                averages.add(nir.avg);
                stddevs.add(nir.stddev);
                String s = format.format(id, nir.min, nir.max, nir.avg, nir.stddev);
                data.append(s);
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable summary is skipped; the ALL row then covers only the variations
                // that were read.
                continue;
            }
        }

        data.append(format.format("ALL", all_min, all_max, getAverageOfAverages(averages), getAverageStdDev(stddevs)));

        return new OutputData(data);
    }

    /**
     * The template is reloaded for each header, and its {DATA} placeholder receives all rows
     * including ALL.
     */
    public static void processNonItemizedDataCSV(
        Path outputFolder,
        Path baseFileName,
        List<Path> variationInputs,
        List<SummaryWriter.Headers> headers
    ) throws Exception {

        for (SummaryWriter.Headers header : headers) {
            OutputData output = processOutputData(DATA_CSV, header, outputFolder,  variationInputs);
            String template = loadTemplate("non-itemized-result.csv.template");
            template = template.replace("{DATA}", output.data.toString());
            Path fn = outputFolder.resolve(getFilenameForHeader(baseFileName.toString(), header) + ".csv");
            Files.write(fn, template.getBytes(StandardCharsets.UTF_8));
            System.out.printf(" -> %s%n", fn.getFileName() != null ? fn.getFileName() : "");
        }
    }

    /**
     * The language tag comes from the default locale, the title is the header's text, and the
     * vertical axis label is taken at the same index as the header.
     */
    public static void processNonItemizedDataHTML(
            Path outputFolder,
            Path baseFileName,
            List<Path> variationInputs,
            List<SummaryWriter.Headers> headers,
            List<String> v_axis_labels
    ) throws Exception {
        for (int i = 0; i < headers.size(); i++) {
            OutputData output = processOutputData(DATA_HTML, headers.get(i), outputFolder,  variationInputs);
            String template = loadTemplate("non-itemized-result.html.template");
            template = template.replace("{LANG}", Locale.getDefault().toString());
            template = template.replace("{DATA}", output.data.toString());
            template = template.replace("{TITLE}", headers.get(i).toString());
            template = template.replace("{H_AXIS_TITLE}", "Case");
            template = template.replace("{V_AXIS_TITLE}", v_axis_labels.get(i));
            Path fn = outputFolder.resolve(getFilenameForHeader(baseFileName.toString(), headers.get(i)) + ".html");
            Files.write(fn, template.getBytes(StandardCharsets.UTF_8));
            System.out.printf(" -> %s%n", fn.getFileName() != null ? fn.getFileName() : "");
        }
    }

    /**
     * The resource name is resolved relative to this class's package; lines are rejoined with a
     * trailing newline after each, so line endings become \n.
     */
    private static String loadTemplate(String fn) throws Exception {
        StringBuilder data = new StringBuilder();
        InputStream instrm = ProcessResults.class.getResourceAsStream(fn);

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(instrm, StandardCharsets.UTF_8))) {
            String currentLine = reader.readLine();

            while (currentLine != null) {
                data.append(currentLine).append("\n");
                currentLine = reader.readLine();
            }
        }

        return data.toString();
    }

    /**
     * Statistics for one variation; fn holds the file name of the variation's input file.
     */
    public static class NonItemizedResult {
        public final double min, max, avg, stddev;
        public final String fn;

        public NonItemizedResult(String fn, double min, double max, double avg, double stddev) {
            this.fn = fn;
            this.min = min;
            this.max = max;
            this.avg = avg;
            this.stddev = stddev;
        }
    }

    /**
     * The summary is read from <input directory>/<root>/<root>_summary.txt, with the root name
     * given by InfernoUtil.rootFn. Lines are skipped until one starts with the header. The next
     * four lines give min, max, average and standard deviation in that order, each as the second
     * whitespace-separated token after trimming. If the header is never found, readLine returns
     * null and the call throws, and processOutputData then skips that variation.
     */
    private static NonItemizedResult parseNonItemizedData(Path fn, String header) throws Exception {
        String baseName = InfernoUtil.rootFn(fn.toString());
        Path summaryFn = fn.getParent().resolve(baseName).resolve(baseName + "_summary.txt");
        try (var reader = TextFileEncoding.buildEncodeSafeReader(new FileInputStream(summaryFn.toFile()))) {
            while (!reader.readLine().startsWith(header)) {
                continue;
            }
            return new NonItemizedResult(
                fn.getFileName().toString(),
                theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]),
                theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]),
                theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]),
                theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1])
            );
        }
    }
}
