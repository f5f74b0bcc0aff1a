/*
 * Drives the whole program through its window: fills the three fields with a synthetic helix and
 * an output root, clicks Start under a decimal-comma locale, waits for the progress bar to reach
 * 100, then checks the tau, theta and phi files against the helix's known twist.
 */
package de.velnevio.mpibpc.cutlat;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CutlatTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startWritesTheAngleFiles() throws Throwable {
	File pdb = folder.newFile("helix.pdb"), dat = folder.newFile("helix.dat");
	CutlatTaskTest.writeHelix(pdb, dat);
	String root = new File(folder.getRoot(), "helix").getPath();
	Cutlat window = new Cutlat();
	window.pdbField.setText(pdb.getPath());
	window.datField.setText(dat.getPath());
	window.rootField.setText(root);
	CutlatTaskTest.underDecimalComma(() -> {
	    // The click runs on the event-dispatch thread, but the task runs in the background, so the
	    // loop below must poll.
	    SwingUtilities.invokeAndWait(window.startButton::doClick);
	    // Waits at most 500 × 20 ms, about ten seconds.
	    for (int i = 0; i < 500 && window.progressBar.getValue() < 100; i++)
		Thread.sleep(20);
	});
	assertEquals(100, window.progressBar.getValue());
	// turning about the strands' normal axis is tau; a turn by +TURN gives a negative tau
	assertAngles(root + ".tau", "#R    tau        sum", -CutlatTaskTest.TURN);
	assertAngles(root + ".tht", "#R    theta      sum", 0);
	assertAngles(root + ".phi", "#R    phi        sum", 0);
    }

    /**
     * Asserts a header and one row a pair of consecutive strands: repeat, angle and running sum.
     */
    private static void assertAngles(String file, String header, double angle) throws Exception {
	List<String> rows = Files.readAllLines(new File(file).toPath());
	assertEquals(header, rows.get(0));
	// The header plus one row per consecutive pair: 4 strands give 3 data rows.
	assertEquals(CutlatTaskTest.STRANDS, rows.size());
	for (int r = 1; r < CutlatTaskTest.STRANDS; r++) {
	    String[] f = rows.get(r).trim().split("\\s+");
	    assertEquals(r, Integer.parseInt(f[0]));
	    assertEquals(angle, Double.parseDouble(f[1]), 0.01);
	    // The tolerance grows with r because the sum adds r angles; for tau at r = 3 it expects
	    // -30 ± 0.03.
	    assertEquals(angle * r, Double.parseDouble(f[2]), 0.01 * r);
	}
    }
}
