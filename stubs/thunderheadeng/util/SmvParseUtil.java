// Replacement for the maker's library class thunderheadeng.util.SmvParseUtil (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads the sections of a Smokeview (.smv) file that describe fire simulation (FDS) results,
 * e.g. the PLOT3D grids ("XYZ") and data files ("PL3D"). A section starts with its keyword at the
 * start of a line (PL3D is followed by the time and the mesh number); its indented lines follow:
 * the file name, then for PL3D three lines per quantity (name, short name, unit).
 */
public final class SmvParseUtil {
    private SmvParseUtil() {
    }

    /** The kinds of sections read. */
    public enum SmvSectionType {
        /** A PLOT3D grid file of one mesh. */
        XYZ,
        /** A PLOT3D data file of one mesh at one time. */
        PL3D;
    }

    /** One section of a Smokeview file that names a results file. */
    public interface ISmvSectionData {
        /** @return the results file name, relative to the folder of the Smokeview file. */
        String getFilename();
    }

    public static class XYZSectionData implements ISmvSectionData {
        /** The mesh number, counted from 1. */
        public final int meshId;
        public final String fileName;

        public XYZSectionData(int meshId, String fileName) {
            this.meshId = meshId;
            this.fileName = fileName;
        }

        @Override
        public String getFilename() {
            return fileName;
        }

        @Override
        public String toString() {
            return "XYZ[mesh=" + meshId + ", file=" + fileName + "]";
        }
    }

    public static class Pl3dSectionData implements ISmvSectionData {
        /** The simulation time of the data, in seconds. */
        public final float timeStep;
        /** The mesh number, counted from 1. */
        public final int meshId;
        public final String fileName;
        /** Per quantity: { name, short name, unit }. */
        public final List<String[]> quantInfos;

        public Pl3dSectionData(float timeStep, int meshId, String fileName, List<String[]> quantInfos) {
            this.timeStep = timeStep;
            this.meshId = meshId;
            this.fileName = fileName;
            this.quantInfos = Collections.unmodifiableList(new ArrayList<>(quantInfos));
        }

        @Override
        public String getFilename() {
            return fileName;
        }

        @Override
        public String toString() {
            return "PL3D[t=" + timeStep + ", mesh=" + meshId + ", file=" + fileName + "]";
        }
    }

    /**
     * Reads the sections of the given types from a Smokeview file, in file order.
     *
     * @throws IOException when the file cannot be read or a section is malformed
     */
    public static Collection<ISmvSectionData> parseSmv(String smvFile, SmvSectionType... types) throws IOException {
        Set<SmvSectionType> wanted = types.length == 0 ? EnumSet.allOf(SmvSectionType.class) : EnumSet.copyOf(Arrays.asList(types));
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = Files.newBufferedReader(Paths.get(smvFile), StandardCharsets.ISO_8859_1)) {
            for (String line = r.readLine(); line != null; line = r.readLine())
                lines.add(line);
        }
        List<ISmvSectionData> result = new ArrayList<>();
        int xyzCount = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isEmpty() || Character.isWhitespace(line.charAt(0)))
                continue;
            String[] head = line.trim().split("\\s+");
            SmvSectionType type;
            try {
                type = SmvSectionType.valueOf(head[0]);
            } catch (IllegalArgumentException e) {
                continue; // some other section
            }
            List<String> body = sectionBody(lines, i + 1);
            if (type == SmvSectionType.XYZ)
                xyzCount++;
            if (!wanted.contains(type))
                continue;
            if (body.isEmpty())
                throw new IOException(String.format("%s: %s section without a file name (line %d)", smvFile, type, i + 1));
            try {
                if (type == SmvSectionType.XYZ) {
                    int mesh = head.length > 1 ? Integer.parseInt(head[1]) : xyzCount;
                    result.add(new XYZSectionData(mesh, body.get(0)));
                } else {
                    if (head.length < 3)
                        throw new IOException(String.format("%s: PL3D section without time and mesh (line %d)", smvFile, i + 1));
                    float time = Float.parseFloat(head[1]);
                    int mesh = Integer.parseInt(head[2]);
                    List<String[]> quants = new ArrayList<>();
                    for (int q = 1; q + 2 < body.size(); q += 3)
                        quants.add(new String[] { unbracket(body.get(q)), unbracket(body.get(q + 1)), unbracket(body.get(q + 2)) });
                    result.add(new Pl3dSectionData(time, mesh, body.get(0), quants));
                }
            } catch (NumberFormatException e) {
                throw new IOException(String.format("%s: malformed %s section (line %d)", smvFile, type, i + 1), e);
            }
        }
        return result;
    }

    /** @return the indented, non-blank lines following a section keyword, trimmed. */
    private static List<String> sectionBody(List<String> lines, int start) {
        List<String> body = new ArrayList<>();
        for (int i = start; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.trim().isEmpty() || !Character.isWhitespace(line.charAt(0)))
                break;
            body.add(line.trim());
        }
        return body;
    }

    private static String unbracket(String s) {
        if (s.length() >= 2 && s.startsWith("[") && s.endsWith("]"))
            return s.substring(1, s.length() - 1).trim();
        return s;
    }

    /** @return whether the sections include a PLOT3D grid. */
    public static boolean checkHasXYZ(Collection<? extends ISmvSectionData> sections) {
        return sections.stream().anyMatch(s -> s instanceof XYZSectionData);
    }

    /**
     * @return whether there are sections of the given class and all of their files exist in the
     *         given folder
     */
    public static boolean testValidityForResultType(File dir, Collection<? extends ISmvSectionData> sections,
            Class<? extends ISmvSectionData> type) {
        boolean any = false;
        for (ISmvSectionData section : sections) {
            if (!type.isInstance(section))
                continue;
            any = true;
            if (!new File(dir, section.getFilename()).isFile())
                return false;
        }
        return any;
    }

    /** @return the times of the PLOT3D data, in increasing order. */
    public static Set<Float> getPl3dTimes(Collection<? extends ISmvSectionData> sections) {
        Set<Float> times = new TreeSet<>();
        for (ISmvSectionData section : sections) {
            if (section instanceof Pl3dSectionData pl3d)
                times.add(pl3d.timeStep);
        }
        return times;
    }

    /** @return the distinct quantities ({ name, short name, unit }) of the PLOT3D data. */
    public static List<String[]> getQuantities(Collection<? extends ISmvSectionData> sections) {
        Map<String, String[]> quants = new LinkedHashMap<>();
        for (ISmvSectionData section : sections) {
            if (section instanceof Pl3dSectionData pl3d) {
                for (String[] q : pl3d.quantInfos)
                    quants.putIfAbsent(q[0], q);
            }
        }
        return new ArrayList<>(quants.values());
    }

    /**
     * @return whether the Smokeview file can be read and names PLOT3D grids and data whose files
     *         all exist beside it
     */
    public static boolean isSmvValid(File smvFile) {
        if (smvFile == null || !smvFile.isFile() || !smvFile.canRead())
            return false;
        try {
            Collection<ISmvSectionData> sections = parseSmv(smvFile.getPath(), SmvSectionType.XYZ, SmvSectionType.PL3D);
            File dir = smvFile.getAbsoluteFile().getParentFile();
            return testValidityForResultType(dir, sections, XYZSectionData.class)
                    && testValidityForResultType(dir, sections, Pl3dSectionData.class);
        } catch (IOException e) {
            return false;
        }
    }
}
