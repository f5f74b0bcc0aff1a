package de.velnevio.mpibpc.cutlat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class CutlatTaskTest {
    /** Degrees each strand of the synthetic helix is turned about z from the one before. */
    static final double TURN = 10.0;
    /** Strands of the synthetic helix, repeats 1 to STRANDS. */
    static final int STRANDS = 4;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a synthetic beta helix: STRANDS strands of six residues, each pleated in the xy plane
     * along x, centred on the z axis 4.8 apart and turned by TURN degrees about z from the one
     * before; each residue has an N atom beside its C-alpha. The dat file names the strands.
     */
    static void writeHelix(File pdb, File dat) throws IOException {
	try (PrintWriter p = new PrintWriter(pdb); PrintWriter d = new PrintWriter(dat)) {
	    p.println("HEADER    SYNTHETIC BETA HELIX");
	    int serial = 0;
	    for (int r = 1; r <= STRANDS; r++) {
		d.println(r + " " + 10 * r + " " + (10 * r + 5));
		double c = Math.cos(Math.toRadians(TURN * r)), s = Math.sin(Math.toRadians(TURN * r));
		for (int i = 0; i < 6; i++) {
		    double x = 3.3 * (i - 2.5), y = 0.8 * (i % 2) - 0.4;
		    p.printf("ATOM  %5d  N   ALA A%4d    %8.3f%8.3f%8.3f  1.00  0.00           N%n", ++serial,
			    10 * r + i, c * x - s * (y + 1.5), s * x + c * (y + 1.5), 4.8 * r);
		    p.printf("ATOM  %5d  CA  ALA A%4d    %8.3f%8.3f%8.3f  1.00  0.00           C%n", ++serial,
			    10 * r + i, c * x - s * y, s * x + c * y, 4.8 * r);
		}
	    }
	    p.println("END");
	}
    }

    /**
     * Runs the task as the window does and returns, in order, the new values of its events named
     * <code>property</code> that have reached the event-dispatch thread.
     */
    static List<Object> run(CutlatTask task, String property) throws Exception {
	List<Object> values = new CopyOnWriteArrayList<>();
	task.addPropertyChangeListener(e -> {
	    if (property.equals(e.getPropertyName()))
		values.add(e.getNewValue());
	});
	task.execute();
	try {
	    task.get();
	} catch (ExecutionException e) {
	    // the task aborts after it has told the user
	}
	SwingUtilities.invokeAndWait(() -> {
	});
	return values;
    }

    /**
     * Runs <code>job</code> under a locale with a decimal comma, which must change neither the
     * reading of the PDB file nor the files written, and restores the default locale after.
     */
    static void underDecimalComma(ThrowingRunnable job) throws Throwable {
	Locale locale = Locale.getDefault();
	Locale.setDefault(Locale.GERMANY);
	try {
	    job.run();
	} finally {
	    Locale.setDefault(locale);
	}
    }

    private File write(String name, String text) throws IOException {
	File file = folder.newFile(name);
	Files.writeString(file.toPath(), text);
	return file;
    }

    @Test
    public void checkFileHoldsTheAxesOfEachStrand() throws Throwable {
	File pdb = folder.newFile("helix.pdb"), dat = folder.newFile("helix.dat");
	writeHelix(pdb, dat);
	underDecimalComma(() -> assertEquals(List.of(),
		run(new CutlatTask(pdb, dat, folder.getRoot() + "/out"), "notification")));
	List<String> rows = Files.readAllLines(new File("chk.pdb").toPath());
	// 21 E1, 17 E2 and 11 E3 rows per strand
	int perStrand = 21 + 17 + 11;
	assertEquals(STRANDS * perStrand, rows.size());
	for (int r = 1; r <= STRANDS; r++) {
	    int first = (r - 1) * perStrand;
	    assertEquals("ATOM", rows.get(first).substring(0, 4));
	    assertArrayEquals(new String[] { String.valueOf(r * 100 + 1), "C", "E1", String.valueOf(r) },
		    Arrays.copyOfRange(rows.get(first).trim().split("\\s+"), 1, 5));
	    // E1 centre, E1 tip along the strand, E3 tip along the helix axis towards the next strand
	    double[] centre = coords(rows.get(first + 10)), tip1 = coords(rows.get(first + 20)),
		    tip3 = coords(rows.get(first + 48));
	    assertArrayEquals(new double[] { 0, 0, 4.8 * r }, centre, 0.002);
	    assertTrue(tip1[0] * Math.cos(Math.toRadians(TURN * r)) + tip1[1] * Math.sin(Math.toRadians(TURN * r)) > 9.9);
	    assertArrayEquals(new double[] { 0, 0, 4.8 * r + 5 }, tip3, 0.002);
	}
    }

    private static double[] coords(String row) {
	String[] f = row.trim().split("\\s+");
	return new double[] { Double.parseDouble(f[5]), Double.parseDouble(f[6]), Double.parseDouble(f[7]) };
    }

    @Test
    public void progressReaches100() throws Exception {
	File pdb = folder.newFile("helix.pdb"), dat = folder.newFile("helix.dat");
	writeHelix(pdb, dat);
	List<Object> progress = run(new CutlatTask(pdb, dat, folder.getRoot() + "/out"), "progress");
	// progress events are coalesced and may reach the event-dispatch thread after get()
	for (int i = 0; i < 500 && !progress.contains(100); i++)
	    Thread.sleep(20);
	assertEquals(100, progress.get(progress.size() - 1));
    }

    @Test
    public void userIsToldOfBadInput() throws Exception {
	File pdb = folder.newFile("helix.pdb"), dat = folder.newFile("helix.dat");
	writeHelix(pdb, dat);
	File missing = new File(folder.getRoot(), "missing");
	String root = folder.getRoot() + "/out";
	assertEquals(List.of("Dat file not found"), run(new CutlatTask(pdb, missing, root), "notification"));
	assertEquals(List.of("PDB file not found"), run(new CutlatTask(missing, dat, root), "notification"));
	assertEquals(List.of("Index too large in dat file"),
		run(new CutlatTask(pdb, write("big.dat", "1 10 15\n30 20 25\n"), root), "notification"));
	File corrupt = write("corrupt.pdb", "ATOM      1  CA  ALA A  XX       1.000   2.000   3.000\n");
	assertEquals(List.of("PDB file corrupt"), run(new CutlatTask(corrupt, dat, root), "notification"));
	assertEquals(List.of("I/O error in output files"),
		run(new CutlatTask(pdb, dat, missing + "/out"), "notification"));
    }

    @Test
    public void ql77GivesEigenvaluesInAscendingAbsoluteValueAndEigenvectorsAsColumns() {
	// Q diag(1, -2, 3) Q^T with Q = [q1 q2 q3] = [[1, 2, 2], [2, 1, -2], [2, -2, 1]] / 3
	double[][] x = { { 5 / 9.0, -14 / 9.0, 16 / 9.0 }, { -14 / 9.0, 14 / 9.0, 2 / 9.0 },
		{ 16 / 9.0, 2 / 9.0, -1 / 9.0 } };
	double[] d = new double[3];
	new CutlatTask(null, null, null).QL77(3, x, d);
	assertArrayEquals(new double[] { 1, -2, 3 }, d, 1e-12);
	double[][] q = { { 1, 2, 2 }, { 2, 1, -2 }, { 2, -2, 1 } };
	for (int k = 0; k < 3; k++) {
	    double dot = 0;
	    for (int j = 0; j < 3; j++)
		dot += x[j][k] * q[j][k] / 3;
	    assertEquals(1, Math.abs(dot), 1e-12);
	}
    }

    @Test
    public void projectReturnsSignAlongBAndRejectsNonUnitAxes() throws Exception {
	CutlatTask task = new CutlatTask(null, null, null);
	double[] p = new double[3], a = { 1, 0, 0 }, b = { 0, 1, 0 };
	assertTrue(task.project(p, new double[] { 1, -2, 3 }, a, b));
	assertArrayEquals(new double[] { 1, -2, 0 }, p, 0);
	assertFalse(task.project(p, new double[] { 1, 2, 3 }, a, b));
	try {
	    task.project(p, new double[] { 1, 2, 3 }, new double[] { 2, 0, 0 }, b);
	    fail("non-unit axis accepted");
	} catch (UnitVectorExpectedException expected) {
	}
    }

    @Test
    public void flipEvecsAlignsAxesWithThePreviousStrand() {
	CutlatTask task = new CutlatTask(null, null, null);
	task.setIrepdn(1);
	task.setEvec(1, 1, new double[] { 1, 0, 0 });
	task.setEvec(2, 1, new double[] { 0, 1, 0 });
	task.setEvec(3, 1, new double[] { 0, 0, 1 });
	task.setEvec(1, 2, new double[] { -0.8, 0.6, 0 });
	task.setEvec(2, 2, new double[] { -0.6, -0.8, 0 });
	task.setEvec(3, 2, new double[] { 0, 0, 1 });
	task.flipEvecs(2);
	double[] v = new double[3];
	task.getEvec(1, 2, v);
	assertArrayEquals(new double[] { 0.8, -0.6, 0 }, v, 0);
	task.getEvec(2, 2, v);
	assertArrayEquals(new double[] { 0.6, 0.8, 0 }, v, 0);
	task.getEvec(3, 2, v);
	assertArrayEquals(new double[] { 0, 0, 1 }, v, 0);
    }
}
