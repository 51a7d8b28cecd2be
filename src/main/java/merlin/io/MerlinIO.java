package merlin.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import merlin.data.MerlinData;

/**
 * Writes models as .pth files, in the form {@link MerlinOIS#readModel} reads: a Java object
 * stream holding the file version ({@link Version#curr()}), the version of the library's stored
 * classes, the program revision, and then the model itself.
 */
public final class MerlinIO
{
	/**
	 * Version of the library's stored classes written to files; files of older library versions
	 * have some of those classes read by legacy classes.
	 */
	public static final int TECI_VERSION = 17;

	private MerlinIO()
	{
	}

	/**
	 * The versions of the .pth format, oldest first. A reader compares a file's version with these
	 * to convert data stored in an older form.
	 */
	public enum Version
	{
		VER_0001(1),
		VER_0004(4),
		VER_0006(6),
		VER_0007(7),
		VER_0009(9),
		VER_0010(10),
		VER_0011(11),
		VER_0012(12),
		VER_0013(13),
		VER_0014(14),
		VER_0015(15),
		VER_0016(16),
		VER_0017(17),
		VER_0018(18),
		VER_0019(19),
		VER_0020(20),
		VER_0021(21),
		VER_0022(22),
		VER_0023(23),
		VER_0024(24),
		VER_0025(25),
		VER_0026(26),
		VER_0027(27),
		VER_0028(28),
		VER_0029(29),
		VER_0030(30),
		VER_0031(31),
		VER_0032(32),
		VER_0033(33),
		VER_0100(100),
		VER_0101(101),
		VER_0102(102),
		VER_0103(103),
		VER_0104(104),
		VER_0105(105),
		VER_0106(106),
		VER_0107(107),
		VER_0108(108),
		VER_0109(109),
		VER_0110(110),
		VER_0111(111),
		VER_0113(113),
		VER_0114(114),
		VER_0115(115),
		VER_0116(116),
		VER_0117(117),
		VER_0118(118),
		VER_0119(119),
		VER_0120(120),
		VER_0122(122),
		VER_0123(123),
		VER_0124(124),
		VER_0126(126),
		VER_0127(127),
		VER_0128(128),
		VER_0129(129),
		VER_0130(130),
		VER_0131(131),
		VER_0132(132),
		VER_0133(133),
		VER_0134(134),
		VER_0135(135),
		VER_0136(136),
		VER_0137(137),
		VER_0138(138),
		VER_0139(139),
		VER_0140(140),
		VER_0141(141),
		VER_0142(142),
		VER_0143(143),
		VER_0144(144),
		VER_0145(145),
		VER_0146(146),
		VER_0147(147),
		VER_0148(148),
		VER_0149(149),
		VER_0150(150),
		VER_0152(152),
		VER_0153(153),
		VER_0154(154),
		VER_0155(155),
		VER_0156(156),
		VER_0157(157),
		VER_0158(158),
		VER_0159(159),
		VER_0160(160),
		VER_0161(161),
		VER_0162(162),
		VER_0163(163),
		VER_0165(165),
		VER_0166(166),
		VER_0167(167),
		VER_0168(168),
		VER_0169(169),
		VER_0170(170),
		VER_171(171),
		VER_0172(172),
		VER_0173(173),
		VER_0174(174),
		/**
		 * New versions go after this one: curr() returns the last constant in declaration order,
		 * not the highest number.
		 */
		VER_0176(176);

		/** The version number stored in files. */
		public final int num;

		private Version(int num)
		{
			this.num = num;
		}

		/** @return the version files are written with, the newest */
		public static Version curr()
		{
			// Files are always written with the last declared version.
			Version[] all = values();
			return all[all.length - 1];
		}
	}

	/**
	 * Writes the model to the file at filename (replacing it). The file is first written beside
	 * the target and then moved over it, so a failed write leaves an existing file as it was.
	 */
	public static void writeModel(String filename, MerlinData md) throws IOException
	{
		writeModel(new File(filename), md);
	}

	/** @see #writeModel(String, MerlinData) */
	public static void writeModel(File file, MerlinData md) throws IOException
	{
		// Resolving to an absolute path gives a bare name like "model.pth" a parent, the working
		// directory.
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory())
			Files.createDirectories(dir.toPath());
		// The temporary file lies in the target's directory, e.g. "model.pth.1234.tmp", so the
		// move stays on one file system.
		File temp = File.createTempFile(file.getName() + ".", ".tmp", dir);
		try
		{
			// The stream is closed, and every byte written out, before the file is moved over the
			// target.
			try (OutputStream os = new BufferedOutputStream(new FileOutputStream(temp)))
			{
				writeModel(os, md);
			}
			// Any existing file at the target is replaced.
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			// After a successful move the temporary file is gone, so this only removes a leftover
			// after a failure. The original exception still propagates.
			Files.deleteIfExists(temp.toPath());
		}
	}

	/**
	 * Writes the model to the stream as a .pth file; the stream is flushed but not closed.
	 */
	public static void writeModel(OutputStream out, MerlinData md) throws IOException
	{
		// The read lock is held for the whole write so the model cannot change while it is being
		// serialized.
		try (MerlinData.ReadLock lock = md.lockRead())
		{
			// Not closed, so the caller's stream stays open; only flushed below.
			ObjectOutputStream oos = new ObjectOutputStream(out);
			// This order must match what the reader expects: file version, library class version,
			// revision, model.
			oos.writeInt(Version.curr().num);
			oos.writeInt(TECI_VERSION);
			oos.writeObject(merlin.Version.REVISION);
			oos.writeObject(md);
			oos.flush();
		}
	}
}
